import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Example client: calls one procedure as a client program does, then prints each OUT and INOUT
 * value on a line of its own, and each row of each result set that comes back on a line, values
 * separated by a tab.
 * Usage: java Call database-URL "CALL statement with ? markers" [a value for each IN or INOUT marker]
 */
public class Call {
    public static void main(String[] args) throws Exception, SQLException {
        Connection con = DriverManager.getConnection(args[0]);
        CallableStatement stmt = con.prepareCall(args[1]);
        // The statement's parameter metadata tells which markers are IN, OUT or INOUT.
        ParameterMetaData meta = stmt.getParameterMetaData();
        int count = meta.getParameterCount();
        // Markers take values from args[2] on, since args[0] is the URL and args[1] the statement;
        // too few values throw ArrayIndexOutOfBoundsException.
        int value = 2;
        for (int i = 1; i <= count; i++) {
            int mode = meta.getParameterMode(i);
            // INOUT markers pass both tests, so they get a value and are registered as outputs.
            if (mode != ParameterMetaData.parameterModeOut)
                stmt.setString(i, args[value++]);
            if (mode != ParameterMetaData.parameterModeIn)
                stmt.registerOutParameter(i, meta.getParameterType(i));
        }
        // True only when the first result is a result set.
        boolean results = stmt.execute();
        // OUT and INOUT values print in marker order, before any result set.
        for (int i = 1; i <= count; i++) {
            if (meta.getParameterMode(i) != ParameterMetaData.parameterModeIn)
                System.out.println(stmt.getString(i));
        }
        while (results) {
            ResultSet rs = stmt.getResultSet();
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder(rs.getString(1));
                for (int c = 2; c <= columns; c++)
                    row.append('\t').append(rs.getString(c));
                System.out.println(row);
            }
            // False at the first update count or when no results are left, which ends the loop.
            results = stmt.getMoreResults();
        }
        stmt.close();
        con.close();
    }
}
