/*
 * Tests executing and parsing statements by comparing the messages each call leaves, formatted as
 * level, number and text. Level 1 marks success and level 2 an error, each with its own number.
 * Server state is shared by all sessions, so an application created through one connection already
 * exists for another.
 */
package com.ralnetia.maxl;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class StatementTest
{
    /**
     * Executes maxl and returns its messages as "level number text", closing the ResultSet.
     */
    static List<String> run(Statement stmt, String maxl) throws MaxLException {
        // execute must return true here; the messages are then read from the ResultSet it left.
        assertTrue(stmt.execute(maxl));
        return messages(stmt);
    }
    
    static List<String> messages(Statement stmt) throws MaxLException {
        List<String> list = new ArrayList<>();
        ResultSet rs = stmt.getResultSet();
        // nextMessage returns null after the last message, which ends the loop.
        for(Message msg = rs.nextMessage(); msg != null; msg = rs.nextMessage()) {
            list.add(msg.getLevel() + " " + msg.getNumber() + " " + msg.getText());
        }
        rs.close();
        return list;
    }
    
    @Test
    public void executeChangesTheServerForEverySession() throws MaxLException {
        Connection first = ConnectionTest.connect();
        Connection second = ConnectionTest.connect();
        Statement stmt = first.createStatement();
        assertEquals(List.of("1 1001 Application Shared created"), run(stmt, "CREATE Application 'Shared';"));
        assertEquals(List.of("1 1002 Database Shared.Basic created"), run(stmt, "create database Shared.Basic"));
        // A statement on the second connection sees what the first connection created.
        assertEquals(List.of("2 2001 Application Shared already exists"), run(second.createStatement(), "create application shared"));
        assertEquals(List.of("2 2002 Database Shared.Basic already exists"), run(stmt, "create database 'Shared'.'Basic'"));
        assertEquals(List.of("2 2003 Application Gone does not exist"), run(stmt, "create database Gone.Basic"));
        assertEquals(List.of("2 2004 Statement not understood: crate application X"), run(stmt, "crate application X"));
        first.close();
        second.close();
    }
    
    @Test
    public void parseRunsNothing() throws MaxLException {
        Connection con = ConnectionTest.connect();
        Statement stmt = con.createStatement();
        // A valid statement parses to false with no messages, and the later execute still creates
        // Parsed, showing parse changed nothing.
        assertFalse(stmt.parse("create application Parsed"));
        assertEquals(List.of(), messages(stmt));
        assertFalse(stmt.parse("display application"));
        assertNull(stmt.getResultSet().getMetaData());
        stmt.getResultSet().close();
        assertEquals(List.of("1 1001 Application Parsed created"), run(stmt, "create application Parsed"));
        // A statement that cannot be understood still yields the 2004 message through parse alone.
        stmt.parse("drop Parsed");
        assertEquals(List.of("2 2004 Statement not understood: drop Parsed"), messages(stmt));
        con.close();
    }
    
    @Test
    public void nextMessageReturnsEachMessageInTurn() throws MaxLException {
        Connection con = ConnectionTest.connect();
        Statement stmt = con.createStatement();
        run(stmt, "create application Dropped");
        run(stmt, "create database Dropped.One");
        run(stmt, "create database Dropped.Two");
        // Dropping an application reports each of its databases before the application itself, one
        // message apiece.
        assertEquals(List.of("1 1004 Database Dropped.One dropped", "1 1004 Database Dropped.Two dropped",
                             "1 1005 Application Dropped dropped"), run(stmt, "drop application Dropped"));
        // A second drop finds nothing, so it gives the error that the application does not exist.
        assertEquals(List.of("2 2003 Application Dropped does not exist"), run(stmt, "drop application Dropped"));
        con.close();
    }
}
