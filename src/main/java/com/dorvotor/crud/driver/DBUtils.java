/*
 * A static facade that turns each CRUD call into an event and fires it on the event bus. The event
 * carries a ResourceInstance, or a QueryEvent for raw queries. The bus is fetched as a Spring bean
 * on every call. Results are read back from the same event's value right after fireEvent returns,
 * so a row count or data list reflects whatever the listeners set on it during dispatch.
 * getResultSetByGenericSQL builds on query by supplying a callback that copies each row into a
 * map.
 */
package com.dorvotor.crud.driver;

import com.dorvotor.crud.constant.Constant;
import com.dorvotor.crud.core.QueryEvent;
import com.dorvotor.crud.core.ResourceInstance;
import com.dorvotor.crud.event.DBExecuteEvent;
import com.dorvotor.crud.event.DBInsertEvent;
import com.dorvotor.crud.event.DBQueryEvent;
import com.dorvotor.crud.event.DBSaveEvent;
import com.dorvotor.crud.event.DBSelectEvent;
import com.dorvotor.crud.event.DBUpdateEvent;
import com.dorvotor.crud.utils.SpringUtils;
import com.dorvotor.eventbus.core.AbstractEvent;
import com.dorvotor.eventbus.core.EventBus;
import com.dorvotor.eventbus.exception.EventBusExecuteException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

public class DBUtils
{
    
    /**
     * This deprecated overload fires a DBSaveEvent, exactly as save does, not a DBInsertEvent.
     */
    @Deprecated
    public static int insert(ResourceInstance resource)
    {
        AbstractEvent<ResourceInstance> saveEvent = new DBSaveEvent();
        saveEvent.setVal(resource);
        executeDBAction(saveEvent);
        // The count is read from the carried ResourceInstance after dispatch, since fireEvent
        // itself returns nothing used here.
        return saveEvent.getVal().getCount();
    }
    
    public static int save(ResourceInstance resource)
    {
        AbstractEvent<ResourceInstance> saveEvent = new DBSaveEvent();
        saveEvent.setVal(resource);
        executeDBAction(saveEvent);
        return saveEvent.getVal().getCount();
    }
    
    public static int insert(ResourceInstance resource, boolean save)
    {
        // With save true this delegates to save, so the outcome matches the single-argument
        // insert; only false fires a DBInsertEvent.
        if(save)
            return save(resource);
        AbstractEvent<ResourceInstance> dbInsertEvent = new DBInsertEvent();
        dbInsertEvent.setVal(resource);
        executeDBAction(dbInsertEvent);
        return dbInsertEvent.getVal().getCount();
    }
    
    public static int update(ResourceInstance resource)
    {
        AbstractEvent<ResourceInstance> dbUpdateEvent = new DBUpdateEvent();
        dbUpdateEvent.setVal(resource);
        executeDBAction(dbUpdateEvent);
        return dbUpdateEvent.getVal().getCount();
    }
    
    public static List<Map<String, Object>> select(ResourceInstance resource)
    {
        AbstractEvent<ResourceInstance> dbSelectEvent = new DBSelectEvent();
        dbSelectEvent.setVal(resource);
        executeDBAction(dbSelectEvent);
        return dbSelectEvent.getVal().getData();
    }
    
    /**
     * Runs the full select and keeps only the first row.
     */
    public static Map<String, Object> selectOne(ResourceInstance resource)
    {
        AbstractEvent<ResourceInstance> dbSelectEvent = new DBSelectEvent();
        dbSelectEvent.setVal(resource);
        executeDBAction(dbSelectEvent);
        List<Map<String, Object>> data = dbSelectEvent.getVal().getData();
        // An empty or null data list yields a new empty map, so callers never get null here.
        return CollectionUtils.isEmpty(data) ? new HashMap<>() : data.get(0);
    }
    
    /**
     * Nothing is returned; rows reach the caller only through the callback set on the QueryEvent.
     */
    public static void query(QueryEvent queryEvent)
    {
        AbstractEvent<QueryEvent> dbQueryEvent = new DBQueryEvent();
        dbQueryEvent.setVal(queryEvent);
        EventBus eventBus = SpringUtils.getBean(Constant.DEFAULT_SPRING_LOCATION, Constant.EVENT_BUS, EventBus.class);
        eventBus.fireEvent(dbQueryEvent);
    }
    
    public static int execute(String dataSource, String sql)
    {
        AbstractEvent<ResourceInstance> event = new DBExecuteEvent();
        // A fresh resource carries only the data source and the SQL statement to run.
        ResourceInstance resource = new ResourceInstance();
        resource.setDataSource(dataSource);
        resource.setSql(sql);
        event.setVal(resource);
        executeDBAction(event);
        return event.getVal().getCount();
    }
    
    private static void executeDBAction(AbstractEvent<ResourceInstance> event)
    {
        EventBus eventBus = SpringUtils.getBean(Constant.DEFAULT_SPRING_LOCATION, Constant.EVENT_BUS, EventBus.class);
        eventBus.fireEvent(event);
    }
    
    /**
     * Returns one column-name map per row. Columns whose name exactly equals an entry of
     * TRANSFORM_TIME_STR are formatted with the formatDate pattern. The list is filled inside the
     * callback. An SQLException while reading them reaches the caller as EventBusExecuteException.
     */
    public static List<Map<String,Object>> getResultSetByGenericSQL(String formatDate,String dataSource, String sql, String... TRANSFORM_TIME_STR){
    	// Declared final so the anonymous callback can add to it; the returned list holds whatever
    	// rows the callback added while query ran.
    	final List<Map<String,Object>> dataList = new ArrayList<>();
    	
		QueryEvent queryEvent = new QueryEvent();
        queryEvent.setDataSource(dataSource);
        queryEvent.setSql(sql);
        queryEvent.setCallback(new QueryEvent.QueryCallback() {
            @Override
            public void call(ResultSet resultSet) {
            	try {
            		// Clearing first means that if the callback runs more than once, only the last
            		// result set's rows remain.
            		dataList.clear();
            		ResultSetMetaData metaData = resultSet.getMetaData();
            		while (resultSet.next()) {
            			Map<String,Object> rowData = new HashMap<>();
            			
            			// JDBC column indexes are 1-based, so this runs from 1 to the column count
            			// inclusive.
            			for(int i = 1; i<= metaData.getColumnCount(); i++){
            				// The raw value is stored first and then overwritten for listed
            				// columns. For example, with TRANSFORM_TIME_STR {"created"} and the
            				// pattern "yyyy-MM-dd", a Date in column created becomes a string such
            				// as "2020-01-31". With no varargs, the inner loop never runs and
            				// every value stays raw.
            				rowData.put(metaData.getColumnName(i), resultSet.getObject(i));
            				for(int n = 0; n<TRANSFORM_TIME_STR.length; n++){
            					if(TRANSFORM_TIME_STR[n].equals(metaData.getColumnName(i))){
            						
            						rowData.put(metaData.getColumnName(i), DBUtils.formatDate(resultSet.getObject(i),formatDate));
            						break;
            					}
            				}
            			}
            			dataList.add(rowData);
            		}
            	} catch (SQLException e) {
            		throw new EventBusExecuteException(e);
            	}
            }
        });
        query(queryEvent);
    	return dataList;
    }
    
    /**
     * Returns null for null and returns a String unchanged. A Date, including java.sql.Timestamp,
     * is formatted with the pattern; any other type fails the cast and falls back to toString.
     */
    private static String formatDate(Object o,String formatDate){
    	if(o == null)
    		return null;
        // A new SimpleDateFormat is built on each call because instances of that class are not
        // thread-safe. It is built before the try, so an invalid pattern throws out of this
        // method.
        SimpleDateFormat sdf = new SimpleDateFormat(formatDate);    
        try {  
        	if(o instanceof String)
        		return o.toString();
            return sdf.format((Date)o);
        } catch (Exception px) {    
            return o.toString();
        }
    }
}
