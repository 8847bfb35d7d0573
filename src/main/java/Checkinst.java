/*
 * Returns a fixed interface identification string through the ret output parameter.
 */
import java.sql.SQLException;

/**
 * Basic client procedure.
 *
 */
public class Checkinst {
    public static void checkinst(String[] ret) throws Exception, SQLException {
        ret[0]="(DB2 interface with stored procedures 1.1)";
    }
}
