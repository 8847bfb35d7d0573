/*
 * Returns the TELEM row for a primary key to the caller as a result set, in the stored procedure
 * pattern where rs[0] carries rows back. It first reads the row under FOR UPDATE and takes its
 * NAME. It then rewinds the cursor and writes that same NAME back with an UPDATE, so the row is
 * locked and updated in the caller's transaction before it is returned.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;


public class Telemupret{
public static void telemupret
            (int  timeout,String   keynber,
	         String qualifier,ResultSet[] rs)throws          Exception,SQLException
{
  
  Connection con = DriverManager.getConnection("jdbc:default:connection");
  con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
  PreparedStatement stmt = null;
  String sql,  tampon;
 
  sql="SELECT              TYPE,"
            +"             NICON,"
            +"             NAME,"
            +"             DIRNAME,"
            +"             TYPELEM,"
            +"             REF1,"
            +"             REF2,"
            +"             REF3,"
            +"             NBCONT,"
            +"             POSTIT,"
            +"             OBJET,"
            +"             MODEST,"
            +"             COD"
     +"         FROM "+ qualifier+"TELEM WHERE "
            +"             PRIMKEY = ?   FOR UPDATE ";
 
  // scrollable, so that rs[0] can go back before its row for the caller once NAME is read
  stmt = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
  stmt.setString(1,  keynber);
  stmt.setQueryTimeout(timeout);
  rs[0]=stmt.executeQuery();

 // If no row matches the key, next returns false and getString raises an SQLException, which
 // reaches the caller because nothing here catches it.
 rs[0].next();
 tampon = rs[0].getString(3);
 // beforeFirst needs the scroll-insensitive cursor; without it, the caller's first next would move
 // past the row.
 rs[0].beforeFirst();
  sql="UPDATE "+ qualifier+"TELEM"
			+" SET NAME =  ? "
			+" WHERE"
			+"    ("
			+"       ( "
			+"          PRIMKEY =  ? "
			+"       )"
			+"    )";
      
  stmt = con.prepareStatement(sql);
  // NAME is written back with its own value.
  stmt.setString(1,  tampon );
  stmt.setString(2,  keynber);
  stmt.executeUpdate();

  if(con!=null)con.close(); 
 } 

}
