package com.ralnetia.maxl;

/**
 * DriverManager provides a means of generating connections to the Ralnetia Database.
 * <br><br>
 * A typical connection looks like:
 * <br>
 * Connection con = DriverManager.getConnection("myUserID", "myPassword", "myServer");
 */
public class DriverManager
{   
    public static Connection getConnection(String userName, String password, String server) throws MaxLException {
        SsnInfo session = sessionCreate(userName, password, server);
        // A null native session becomes an exception, so a Connection is never built without a
        // session.
        if(session == null) {
            throw new MaxLException("Failed to create MaxL Session");
        }
        return new Connection(session);
    }
    
    public native int term();
    public static native int init();
    public static native SsnInfo sessionCreate(String user, String password, String host);

    private static Boolean isInited;

    // Loads the native jmaxl library and initializes it when the class is loaded.
    static {
        isInited = new Boolean(false);
        synchronized (isInited) {
            if(!isInited) {
                // The library must be loaded before init(), because init is itself a native
                // method.
                System.loadLibrary("jmaxl");
                init();
                isInited = new Boolean(true);
            }
        }
    }
}
