/*
 * Checks a connection's lifecycle against a server that accepts only admin with password on
 * localhost: failed logins, closing twice, native handles, the one-statement rule and shutting
 * down the whole API. Every failure is checked through assertThrows, which compares the exact
 * exception message. termEndsTheApi restarts the API in a finally block so later tests can still
 * connect.
 */
package com.ralnetia.maxl;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConnectionTest
{
    static Connection connect() throws MaxLException {
        return DriverManager.getConnection("admin", "password", "localhost");
    }
    
    /**
     * Passes only when call throws MaxLException with exactly this message; returning normally
     * fails the test, and other exception types escape uncaught.
     */
    static void assertThrows(String message, Call call) {
        try {
            call.run();
            fail("no MaxLException: " + message);
        }
        catch(MaxLException e) {
            assertEquals(message, e.getMessage());
        }
    }
    
    /**
     * Lets lambdas and method references that throw the checked MaxLException be passed, which
     * Runnable would not allow.
     */
    interface Call
    {
        void run() throws MaxLException;
    }
    
    @Test
    public void connectAcceptsOnlyTheAccountOnItsHost() throws MaxLException {
        Connection con = connect();
        assertFalse(con.isClosed());
        con.close();
        assertThrows("Failed to create MaxL Session", () -> DriverManager.getConnection("admin", "wrong", "localhost"));
        assertThrows("Failed to create MaxL Session", () -> DriverManager.getConnection("guest", "password", "localhost"));
        assertThrows("Failed to create MaxL Session", () -> DriverManager.getConnection("admin", "password", "nowhere"));
    }
    
    @Test
    public void closeLogsOutOnce() throws MaxLException {
        Connection con = connect();
        Statement stmt = con.createStatement();
        con.close();
        assertTrue(con.isClosed());
        assertThrows("No active session", con::close);
        // The statement's session has logged out, so the server no longer runs its statements.
        assertFalse(stmt.execute("display application"));
    }
    
    @Test
    public void nativeHandlesBelongToTheOpenSession() throws MaxLException {
        Connection first = connect();
        Connection second = connect();
        assertNotEquals(0, first.getNativeInstance());
        // Two open sessions share one instance handle, but each gets its own context handle.
        assertEquals(first.getNativeInstance(), second.getNativeInstance());
        assertNotEquals(0, first.getNativeContext());
        assertNotEquals(first.getNativeContext(), second.getNativeContext());
        first.close();
        second.close();
        assertThrows("No active session", first::getNativeContext);
        assertThrows("No active session", first::getNativeInstance);
    }
    
    @Test
    public void aConnectionHasOneStatement() throws MaxLException {
        Connection con = connect();
        Statement stmt = con.createStatement();
        assertSame(con, stmt.getConnection());
        assertThrows("There can be only one active Statement per connection", con::createStatement);
        stmt.close();
        // Once the statement is closed, execute fails with Bad Session even though its connection
        // is still open.
        assertThrows("Bad Session", () -> stmt.execute("display application"));
        con.close();
    }
    
    @Test
    public void termEndsTheApi() throws MaxLException {
        try {
            // term is expected to return 0, after which no session can be created until init runs
            // again.
            assertEquals(0, new DriverManager().term());
            assertThrows("Failed to create MaxL Session", ConnectionTest::connect);
        }
        finally {
            // The API serves the whole process, so it is started again for the tests that follow.
            DriverManager.init();
        }
        // Confirms that init made logins work again.
        connect().close();
    }
}
