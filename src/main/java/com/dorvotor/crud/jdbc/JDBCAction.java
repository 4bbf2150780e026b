/*
 * The data operations an implementation performs on a ResourceInstance; query returns nothing, and
 * rows go to the QueryEvent's callback.
 */
package com.dorvotor.crud.jdbc;

import com.dorvotor.crud.core.QueryEvent;
import com.dorvotor.crud.core.ResourceInstance;

import java.util.List;
import java.util.Map;

public interface JDBCAction
{
    public int insert(ResourceInstance resource);
    
    public int update(ResourceInstance resource);
    
    public int save(ResourceInstance resource);
    
    public int delete(ResourceInstance resource);
    
    public List<Map<String, Object>> select(ResourceInstance resource);
    
    public void query(QueryEvent queryEvent);
    
    public int execute(ResourceInstance resource);
}
