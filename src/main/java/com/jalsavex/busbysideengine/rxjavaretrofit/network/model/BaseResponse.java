package com.jalsavex.busbysideengine.rxjavaretrofit.network.model;

/**
 * Base of the backend's reply wrappers.
 */
public class BaseResponse {
}
