package com.drarenor.athena.executionengine.trans;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the maker's trans (rule) engine.
 */
@Component
public class TransEngine {

    public Object runEngine(TransDataManger manager) {
        throw new UnsupportedOperationException("TODO");
    }
}
