/*
 * Gives empty bodies for all five OnAction overloads. The caller's argument count picks the
 * overload, so overriding one of a different arity leaves that call doing nothing.
 */
package com.lorvitec.pillbox.db.interfaces;

/**
 *
 * 定义一个基类,没次使用到接口时都要实现其中的全部方法,不方便
 * 因此创建了一个基类,在使用接口的时候继承此类即可.
 */

public class MyAction implements MyActionInterface {

    @Override
    public void OnAction() {

    }

    @Override
    public void OnAction(Object param) {

    }

    @Override
    public void OnAction(Object param, Object param1) {

    }

    @Override
    public void OnAction(Object param, Object param1, Object param2) {

    }

    @Override
    public void OnAction(Object param, Object param1, Object param2, Object param3) {

    }

}
