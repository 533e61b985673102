package com.drarenor.app.service;

/**
 * Stand-in for the maker's platform marker: a service the platform exposes over HTTP.
 */
public interface DWService {
}
