/*
 * An event carrying a ResourceInstance plus one boolean flag, which starts false and changes only
 * through its setter.
 */
package com.dorvotor.crud.event;

import com.dorvotor.crud.core.ResourceInstance;
import com.dorvotor.eventbus.core.AbstractEvent;

public class ValidateEvent extends AbstractEvent<ResourceInstance>
{
    private boolean isInsertOrUpdateEvent = false;

    public boolean isInsertOrUpdateEvent()
    {
	return isInsertOrUpdateEvent;
    }

    public void setInsertOrUpdateEvent(boolean isInsertOrUpdateEvent)
    {
	this.isInsertOrUpdateEvent = isInsertOrUpdateEvent;
    }
    
}
