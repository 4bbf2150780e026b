/*
 * Contract each validator implements to check a ValidateEvent's resource instance.
 */
package com.dorvotor.crud.validator;

import com.dorvotor.crud.event.ValidateEvent;

/**
 * 资源验证器抽象接口 <br> 
 */
public interface ResourceInstanceValidator {

	void validate(ValidateEvent event);
	
}
