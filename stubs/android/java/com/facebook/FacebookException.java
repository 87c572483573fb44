// Stand-in for the Facebook SDK's FacebookException, which can't be had here because Facebook's
// sign-in service can't be reached: the error type a FacebookCallback is handed.
package com.facebook;

public class FacebookException extends RuntimeException {
}
