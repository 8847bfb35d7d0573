/*
 * Stored procedure that joins TACCES, HIERAR and ACCESRIGHT to list, for one access key and one
 * COD, the SALLEKEY, the TACCES PRIMKEY and the NAME and FIRSTNAME found in ACCESRIGHT. The rows
 * are returned to the caller through rs[0].
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Llink {
    public static void llink(String key,String cod,String qualifier, ResultSet[] rs) throws Exception, SQLException {
        qualifier = checkQualifier(qualifier);
        Connection con = DriverManager.getConnection("jdbc:default:connection");
        PreparedStatement stmt = null;
        String sql;
        // The same checked qualifier prefixes all three table names. The join chain runs B.PRIMKEY
        // to A.ELEMKEY, then A.SALLEKEY to C.ELEMKEY.
        sql = "SELECT A.SALLEKEY, B.PRIMKEY,C.NAME,C.FIRSTNAME FROM "+qualifier+"HIERAR A,";
        sql += qualifier+"TACCES B, "+qualifier+"ACCESRIGHT C";
        sql += " WHERE (B.ACCKEY = ";
        sql += "?";
        sql += ") AND (B.PRIMKEY=A.ELEMKEY) AND (A.SALLEKEY=C.ELEMKEY) AND (C.COD=";
        sql += "?";
        sql += ")";
        stmt = con.prepareStatement(sql);
        stmt.setString(1, key);
        stmt.setString(2, cod);
        rs[0] = stmt.executeQuery();
        if (con != null) {
            con.close();
        }
    }

    private static String checkQualifier(String qualifier) throws SQLException {
        if (qualifier != null && !qualifier.matches("(?:(?:[A-Za-z0-9_@#$]+|\"(?:[^\"]|\"\")+\")\\s*\\.\\s*)*[A-Za-z0-9_@#$]*")) {
            throw new SQLException("Invalid qualifier: " + qualifier);
        }
        return qualifier;
    }
}
