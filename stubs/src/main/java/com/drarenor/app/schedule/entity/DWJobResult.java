package com.drarenor.app.schedule.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the maker's platform class: what a scheduled job answers.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DWJobResult {

    private boolean success;
    private Object data;
    private String message;
}
