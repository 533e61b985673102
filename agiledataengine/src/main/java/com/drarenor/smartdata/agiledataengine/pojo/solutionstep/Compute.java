/*
 * Declares an empty class with no fields or methods, so it carries no data.
 */
package com.drarenor.smartdata.agiledataengine.pojo.solutionstep;

public class Compute {

}
