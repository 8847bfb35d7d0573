/*
 * Each test gets a fresh in-memory Derby database and installs the schema and procedures by
 * running install.sql through ij. The tests then call the procedures with prepareCall, as a client
 * would. Tests seed tables with plain INSERTs through execute before calling. The helper rows
 * flattens a result set into tab-separated strings, and nextkey and nextuser bind codes and read
 * back the OUT values. Each test compares these values with expected strings, and close releases
 * the connection after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.derby.tools.ij;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Calls the procedures as a client does, on an in-memory Derby database made by install.sql.
 */
public class ProceduresTest {
    /**
     * JUnit makes a new instance per test, so the counter is static to survive between them; each
     * test then opens its own database, backend1, backend2 and so on, and no rows carry over.
     */
    private static int databases;
    private Connection con;

    @Before
    public void install() throws Exception {
        con = DriverManager.getConnection("jdbc:derby:memory:backend" + (++databases) + ";create=true");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream script = getClass().getResourceAsStream("/install.sql")) {
            // runScript returns how many statements failed, and the captured ij output becomes the
            // assertion message, so a broken install shows its errors.
            int errors = ij.runScript(con, script, "UTF-8", out, "UTF-8");
            assertEquals(out.toString("UTF-8"), 0, errors);
        }
    }

    @After
    public void close() throws Exception {
        con.close();
    }

    private void execute(String sql) throws Exception {
        con.createStatement().executeUpdate(sql);
    }

    /** Each row of the call's result set, values separated by a tab. */
    private static List<String> rows(CallableStatement call) throws Exception {
        List<String> rows = new ArrayList<>();
        ResultSet rs = call.getResultSet();
        while (rs.next()) {
            // Column 1 starts the row and each later column is preceded by a tab, so a row with
            // values A, B and C becomes "A\tB\tC".
            StringBuilder row = new StringBuilder(rs.getString(1));
            for (int c = 2; c <= rs.getMetaData().getColumnCount(); c++)
                row.append('\t').append(rs.getString(c));
            rows.add(row.toString());
        }
        return rows;
    }

    /** NEXTKEY's department, user, serial code and message. */
    private String[] nextkey(String depcod, String usercod) throws Exception {
        // Markers 1 and 2 are both set and registered, so they act as INOUT, while 3 and 4 are
        // only registered; index 2 of the returned array is the serial code.
        CallableStatement call = con.prepareCall("CALL NEXTKEY('', 10, ?, ?, ?, ?)");
        call.setString(1, depcod);
        call.setString(2, usercod);
        for (int i = 1; i <= 4; i++)
            call.registerOutParameter(i, Types.VARCHAR);
        call.execute();
        return new String[] {call.getString(1), call.getString(2), call.getString(3), call.getString(4)};
    }

    /** NEXTUSER's department and user code. */
    private String[] nextuser(String depcod) throws Exception {
        // Only marker 1 is set; all three are registered, but just the first two values are
        // returned.
        CallableStatement call = con.prepareCall("CALL NEXTUSER('', 10, ?, ?, ?)");
        call.setString(1, depcod);
        for (int i = 1; i <= 3; i++)
            call.registerOutParameter(i, Types.VARCHAR);
        call.execute();
        return new String[] {call.getString(1), call.getString(2)};
    }

    @Test
    public void checkinstReturnsTheLabel() throws Exception {
        CallableStatement call = con.prepareCall("CALL CHECKINST(?)");
        call.registerOutParameter(1, Types.VARCHAR);
        call.execute();
        assertEquals("(DB2 interface with stored procedures 1.1)", call.getString(1));
    }

    @Test
    public void llinkReturnsTheRightsOfOneKeyAndCod() throws Exception {
        execute("INSERT INTO TACCES VALUES ('T1', 'A1'), ('T2', 'A2')");
        execute("INSERT INTO HIERAR VALUES ('S1', 'T1'), ('S2', 'T1'), ('S3', 'T2')");
        execute("INSERT INTO ACCESRIGHT VALUES ('S1', 'R', 'DOE', 'JOHN'), ('S2', 'R', 'ROE', 'JANE'),"
            + " ('S2', 'W', 'POE', 'JIM'), ('S3', 'R', 'LOE', 'JOE')");
        CallableStatement call = con.prepareCall("CALL LLINK('A1', 'R', '')");
        call.execute();
        List<String> rows = rows(call);
        // Natural string order makes the comparison independent of the order the procedure returns
        // rows in.
        rows.sort(null);
        // POE is left out because its right is W, and LOE is left out because S3 hangs under T2,
        // not T1.
        assertEquals(List.of("S1\tT1\tDOE\tJOHN", "S2\tT1\tROE\tJANE"), rows);
    }

    @Test
    public void nextkeyCountsPerDepartmentAndUser() throws Exception {
        assertEquals("00001", nextkey("10", "001")[2]);
        assertEquals("00001", nextkey("10", "002")[2]);
        // Counters are kept per department and user: 001 reaches 00002 while 002 started its own
        // at 00001.
        assertEquals("00002", nextkey("10", "001")[2]);
        execute("INSERT INTO TKEYNBER VALUES ('10', '003', '0000Z')");
        // From a seeded 0000Z the next key is 00010, so places run through 0-9 then A-Z, and Z
        // carries into the next place.
        assertEquals("00010", nextkey("10", "003")[2]);
    }

    @Test
    public void nextkeyAnswersOverflowAndInvalidKeys() throws Exception {
        // ZZZZZ has no successor in five places, and a lowercase a lies outside the digit set.
        execute("INSERT INTO TKEYNBER VALUES ('10', '001', 'ZZZZZ'), ('10', '002', '0000a')");
        assertArrayEquals(new String[] {"10", "001", "+++++", "key overflow"}, nextkey("10", "001"));
        assertArrayEquals(new String[] {"10", "002", "-----", "key invalid"}, nextkey("10", "002"));
    }

    @Test
    public void nextuserOfDepartment00PicksTheDepartment() throws Exception {
        // Department 00 lets the procedure choose; the expected result is 01, with user codes
        // counting from 001.
        assertArrayEquals(new String[] {"01", "001"}, nextuser("00"));
        assertArrayEquals(new String[] {"01", "002"}, nextuser("00"));
    }

    @Test
    public void nextuserMovesOnFromAFullDepartment() throws Exception {
        // ZZZ is the last user code, so department 01 is full and the call moves on to 02,
        // starting again at 001.
        execute("INSERT INTO TUSNBER VALUES ('01', 'ZZZ')");
        assertArrayEquals(new String[] {"02", "001"}, nextuser("01"));
        assertArrayEquals(new String[] {"02", "002"}, nextuser("01"));
    }

    @Test
    public void upretProceduresReturnTheLockedRow() throws Exception {
        String[] tables = {"AMOV", "DOCFILE", "FILEDB", "MAILDB", "MAILFILE", "TELEM"};
        // Number of columns after PRIMKEY in each table, in the same order as tables.
        int[] columns = {8, 6, 6, 6, 6, 13};
        for (int t = 0; t < tables.length; t++) {
            // The columns stand in the tables in the order that the procedures select them, after PRIMKEY.
            StringBuilder k1 = new StringBuilder("'K1'"), k2 = new StringBuilder("'K2'"), row = new StringBuilder();
            for (int c = 1; c <= columns[t]; c++) {
                // K1 gets values such as AMOV1 and AMOV2 while K2 gets other, so a matching row
                // can only come from K1.
                k1.append(", '").append(tables[t]).append(c).append("'");
                k2.append(", 'other'");
                row.append(c > 1 ? "\t" : "").append(tables[t]).append(c);
            }
            execute("INSERT INTO " + tables[t] + " VALUES (" + k1 + "), (" + k2 + ")");
            // Procedure names are the table name plus UPRET, for example AMOVUPRET, called with
            // 10, key K1 and an empty qualifier.
            CallableStatement call = con.prepareCall("CALL " + tables[t] + "UPRET(10, 'K1', '')");
            call.execute();
            assertEquals(tables[t], List.of(row.toString()), rows(call));
        }
        try {
            // fail runs only if execute returns normally; the qualifier X;DROP must instead raise
            // an SQLException whose message contains Invalid qualifier.
            con.prepareCall("CALL AMOVUPRET(10, 'K1', 'X;DROP')").execute();
            fail("AMOVUPRET took the qualifier X;DROP");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid qualifier"));
        }
    }
}
