package com.ralnetia.maxl;

/**
 * Java holder for the state of a native MaxL session.  SsnInfo is not meant to be called by the user,
 * but rather to be a manageable container for state information regarding the MaxL connection.  It
 * has only accessors for the private data elements, which are filled in by native code.
 */
class SsnInfo
{    
    /**
     * These getters only read fields; arity above 0 tells Statement and ResultSet that a table
     * exists, and a non-null message that one is pending.
     */
    public Message getMessage() { return message; }
    public int getElapsedTime() { return elapsedTime; }
    public int getVerb() { return verb; }
    public int getArity() { return arity; }
    public int getNativeInstance() { return hInst; }
    public int getNativeContext() { return hCtx; }
    
    private int sid = -1;
    private int pSsnInit = 0;
    private int status = 0;
    private Message message = null;
    private int elapsedTime = 0;
    private int verb = 0;
    private int arity = 0; 
    private int hInst = 0;
    private int hCtx = 0;
}
