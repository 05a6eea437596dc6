/*
 * Callback contract with five OnAction overloads taking zero to four untyped Object arguments,
 * whose meaning caller and implementer must agree on.
 */
package com.lorvitec.pillbox.db.interfaces;

/**
 * 回调接口,提供不同参数个数的 OnAction 方法
 */
public interface MyActionInterface {

    public void OnAction();

    public void OnAction(Object value);

    public void OnAction(Object value,Object value1);

    public void OnAction(Object value,Object value1,Object value2);

    public void OnAction(Object value,Object value1,Object value2,Object value3);

}
