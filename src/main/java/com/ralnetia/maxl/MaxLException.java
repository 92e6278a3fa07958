package com.ralnetia.maxl;

/**
 * Indicates some exceptional condition occurred during the connect/execute/retrieve process.
 * Note that the statement failing to yield a table is not exceptional and should not
 * throw an exception.
 * There is a Message.java class that holds messages produced by the server, which is
 * read through the ResultSet. The Connection, DriverManager, ResultSet and Statment classes
 * use MaxLExceptions if an exceptional condition is true.
 */
public class MaxLException extends Exception
{
    /**
     * Message-less form; getMessage() returns null for exceptions built this way.
     */
    public MaxLException() {
        super();
    }
    
    /**
     * Creates a MaxLException with a non-standard message.
     * NOTE: ResultSet throws many different MaxLExceptions with non-standard messages.
     * Be warned to check for the descriptive message of the exception on close inspection
     * if you are attempting to get more tailored exception handling.
     */
    public MaxLException(String message) {
        super(message);
    }
}
