/*
 * An event type that carries a QueryEvent and adds no state.
 */
package com.dorvotor.crud.event;

import com.dorvotor.crud.core.QueryEvent;
import com.dorvotor.eventbus.core.AbstractEvent;

public class DBQueryEvent extends AbstractEvent<QueryEvent>
{
	
}
