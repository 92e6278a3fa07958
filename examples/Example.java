/*
 * Command-line client that logs in with the first three arguments, then runs every later argument
 * in turn through one Statement. For each one, it prints the table, if any, then every message,
 * and closes the result before the next argument; the connection closes only after the last one.
 */
import com.ralnetia.maxl.*;

/**
 * Connects, runs each statement, prints its table and messages, and disconnects.
 * Usage: java -Djava.library.path=target/native -cp target/classes examples/Example.java USER PASSWORD HOST 'STATEMENT' ...
 */
public class Example
{
    public static void main(String[] args) throws MaxLException {
        Connection con = DriverManager.getConnection(args[0], args[1], args[2]);
        Statement stmt = con.createStatement();
        for(int i = 3; i < args.length; i++) {
            stmt.execute(args[i]);
            ResultSet rs = stmt.getResultSet();
            ResultSetMetaData rsmd = rs.getMetaData();
            // A null description means the statement made no table, as a parsed statement shows in
            // the tests, so only its messages are printed.
            if(rsmd != null) {
                StringBuilder line = new StringBuilder();
                for(int column = 1; column <= rsmd.getColumnCount(); column++) {
                    line.append(column > 1 ? "\t" : "").append(rsmd.getColumnName(column));
                }
                System.out.println(line);
                while(rs.next()) {
                    // Reuses the builder that held the header, so each row must clear it first.
                    line.setLength(0);
                    for(int column = 1; column <= rsmd.getColumnCount(); column++) {
                        int type = rsmd.getColumnType(column);
                        // Columns count from 1; type 1 is read as boolean, 2 as double, anything
                        // else as string, so a row typed 1, 2, 3 prints like true, 4.0 and x
                        // separated by tabs.
                        line.append(column > 1 ? "\t" : "").append(type == 1 ? rs.getBoolean(column) : type == 2 ? rs.getDouble(column) : rs.getString(column));
                    }
                    System.out.println(line);
                }
            }
            for(Message msg = rs.nextMessage(); msg != null; msg = rs.nextMessage()) {
                System.out.println(msg.getLevel() + " " + msg.getNumber() + " " + msg.getText());
            }
            rs.close();
        }
        con.close();
    }
}
