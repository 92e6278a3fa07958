package com.ralnetia.maxl;

/**
 * Encapsulation of messages that occur during the generation and manipulation of a table, or
 * the resulting error from executing an incorrect statement.
 * <br><br>
 * Functionally: For all intents and purposes, Message extracts the notification data out of an Ralnetia server response.
 * Users obtain messages by calling ResultSet::nextMessage.
 */
public class Message
{
    public String getText() {
        return msgText;
    }
    
    public int getLevel() {
        return msgLvl;
    }
    
    public int getNumber() {
        return msgNum;
    }
    
    /**
     * No Java code here assigns these fields; they keep their defaults unless native code sets
     * them.
     */
    private int msgLvl;
    private int msgNum;
    private String msgText;
}
