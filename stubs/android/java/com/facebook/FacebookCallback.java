// Stand-in for the Facebook SDK's FacebookCallback, which can't be had here because Facebook's
// sign-in service can't be reached: the outcome of a stand-in sign-in.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
