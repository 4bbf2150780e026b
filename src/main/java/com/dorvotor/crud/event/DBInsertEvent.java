/*
 * An event type that carries a ResourceInstance and adds no state.
 */
package com.dorvotor.crud.event;

import com.dorvotor.crud.core.ResourceInstance;
import com.dorvotor.eventbus.core.AbstractEvent;

public class DBInsertEvent extends AbstractEvent<ResourceInstance>
{
	
}
