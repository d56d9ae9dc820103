/*
 * Pairs a request code with an untyped parameter object; both fields are public and mutable.
 */
package com.nearme.game.sdk.common.model;

public class ApiRequest {
    public int requestCode;
    public Object params;

    public ApiRequest(int requestCode, Object params) {
        this.requestCode = requestCode;
        this.params = params;
    }
}
