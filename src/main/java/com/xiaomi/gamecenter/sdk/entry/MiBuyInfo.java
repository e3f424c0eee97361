/*
 * Carries one purchase's order ID, pass-through user info and amount as private fields, each
 * written through its own setter.
 */
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfo {

    //订单ID
    private String cpOrderId;

    //透传参数
    private String cpUserInfo;

    //金额，单位为元
    private int amount;

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public void setCpUserInfo(String cpUserInfo) {
        this.cpUserInfo = cpUserInfo;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
