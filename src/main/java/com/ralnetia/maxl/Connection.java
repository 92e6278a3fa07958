package com.ralnetia.maxl;

public class Connection
{
    /**
     * Create a connection object.
     * Connections are normally created with DriverManager.getConnection.
     */
    public Connection(SsnInfo session) {
        this.session = session;
        isClosed = false;
    }
    
    /**
     * Closes the session and disconnects from the database.
     * Throws a MaxLException if there is no active session.
     */
    public void close() throws MaxLException {
        // Closing twice throws, because the first close clears session.
        if(session != null) {
            sessionDestroy(session);
            isClosed = true;
            session = null;
            // Clearing stmt lets createStatement succeed again, but the new Statement gets a null
            // session, so its execute throws.
            stmt = null;
        }
        else {
            throw new MaxLException("No active session");
        }
    }
    
    public boolean isClosed() throws MaxLException {
        return isClosed;
    }
    
    /**
     * Factory function to produce a new Statment object.
     * Only one statement may exist per connection; a second call throws a MaxLException.
     */
    public Statement createStatement() throws MaxLException {
        // Only Connection.close clears stmt; closing the Statement itself does not free this slot.
        if(stmt == null) {
            stmt = new Statement(session, this);
            return stmt;
        }
        else {
            throw new MaxLException("There can be only one active Statement per connection");
        }
    }
    
    public int getNativeContext() throws MaxLException {
        if(session != null) {
            return session.getNativeContext();
        }
        else {
            throw new MaxLException("No active session");
        }
    }
    
    public int getNativeInstance() throws MaxLException {
        if(session != null) {
            return session.getNativeInstance();
        }
        else {
            throw new MaxLException("No active session");
        }
    }
    
    public native int sessionDestroy(SsnInfo session);
    
    private SsnInfo session = null;
    private boolean isClosed = true;
    private Statement stmt = null;
}
