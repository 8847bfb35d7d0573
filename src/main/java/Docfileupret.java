/*
 * Stored procedure that locks one DOCFILE row by PRIMKEY with SELECT ... FOR UPDATE under
 * read-committed isolation and returns its columns through rs[0]. It then updates that row's COD
 * to the value the row already held. The position of COD, first in the select list, ties the query
 * to the value that feeds the UPDATE.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Basic client procedure.
 *
 */
public class Docfileupret {
    public static void docfileupret(int timeout, String keynber, String qualifier, ResultSet[] rs) throws Exception, SQLException {
        qualifier = checkQualifier(qualifier);
        Connection con = DriverManager.getConnection("jdbc:default:connection");
        con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        PreparedStatement stmt = null;
        String sql;
        String tampon;
        //SELECT part
        sql = "SELECT " +
            "              COD," +
            "             TYPE," +
            "             PGDIR," +
            "             PGNAME," +
            "             DIRNAME," +
            "             FILENAME" +
            "         FROM " + qualifier +
            "DOCFILE WHERE " +
            "             PRIMKEY = ?" +
            "   FOR UPDATE ";
        // Scrollable, so that rs[0] can go back before its row for the caller once COD is read.
        stmt = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        stmt.setString(1, keynber);
        stmt.setQueryTimeout(timeout);
        rs[0] = stmt.executeQuery();
        //UPDATE part
        rs[0].next();
        // Relies on the key matching a row. Column 1 is COD because it heads the select list, so
        // reordering that list changes what is written back.
        tampon = rs[0].getString(1);
        rs[0].beforeFirst();
        sql = "UPDATE " + qualifier +
            "DOCFILE" +
            " SET COD =  ? " +
            " WHERE" +
            "    (" +
            "       ( " +
            "          PRIMKEY =  ? " +
            "       )" +
            "    )";
        stmt = con.prepareStatement(sql);
        stmt.setString(1, tampon);
        stmt.setString(2, keynber);
        stmt.executeUpdate();
        if (con != null)
            con.close();
    }

    private static String checkQualifier(String qualifier) throws SQLException {
        // Accepts names made of letters, digits, _, @, # or $, or double-quoted names with "" as
        // an escaped quote, each followed by a dot, plus an optional trailing name. Null and empty
        // strings pass unchanged.
        if (qualifier != null && !qualifier.matches("(?:(?:[A-Za-z0-9_@#$]+|\"(?:[^\"]|\"\")+\")\\s*\\.\\s*)*[A-Za-z0-9_@#$]*")) {
            throw new SQLException("Invalid qualifier: " + qualifier);
        }
        return qualifier;
    }
}
