/*
 * Read-only record of one column; with no setters, its private fields are set only from the native
 * side.
 */
package com.ralnetia.maxl;

/**
 * Description of one column of the table that a statement generated: its name, its width and
 * its type (1 BOOLEAN, 2 NUMBER, 3 CHAR). Users read columns through ResultSetMetaData.
 */
public class Column
{
    public String getName() {
        return name;
    }
    
    public int getWidth() {
        return width;
    }
    
    public int getType() {
        return type;
    }
    
    /**
     * Native code fills these fields when it describes the table.
     */
    private String name;
    private int width;
    /**
     * Example compares this with 1 and 2 to choose the typed getter.
     */
    private int type;
}
