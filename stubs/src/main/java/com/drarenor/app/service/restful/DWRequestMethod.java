package com.drarenor.app.service.restful;

/**
 * Stand-in for the maker's platform enum: the HTTP methods of a RESTful service.
 */
public enum DWRequestMethod {
    GET, POST, PUT, DELETE
}
