/*
 * Runtime-retained method marker that TransactionAspect's pointcut matches to wrap calls in begin,
 * commit and rollback.
 */
package com.dorvotor.crud.jdbc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Transactional {

}
