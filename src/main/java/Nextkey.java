/*
 * Hands out sequential codes kept in database tables, run as stored procedures over the server's
 * default connection and returning results through element 0 of array parameters. nextvalue
 * increments a code as a base-36 number over digits then upper-case letters, keeping its length,
 * and both table routines build on it. nextkey locks the serial row of a department and user pair,
 * then either inserts 00001 or writes back the incremented serial. nextuser does the same for user
 * codes per department, moving on to the next department when user codes run out.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Nextkey
{
/**
 * Digit alphabet for nextvalue: a character's index is its value, so 0 is 0, 9 is 9, A is 10 and Z
 * is 35.
 */
static final String  keychar = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"; 

// Increments the key as a base-36 number; returns null when it overflows.
public final static String nextvalue(String key) throws Exception
{
  key.trim();
  StringBuffer tamp=new StringBuffer(key);
  // lght is the base, 36; klenght walks leftward from the last character as the carry position.
  int val,lght=keychar.length();
  int klenght=key.length()-1;
  // A character outside keychar, such as a lower-case letter, gives -1 and the key is rejected.
  val=keychar.indexOf(key.substring(klenght,klenght+1));
  if(val==-1)
   {
    throw new Exception("key invalid");
   }
  // No carry: only the last character is bumped, e.g. 0000A becomes 0000B.
  if(val<(lght-1)) tamp.setCharAt(klenght,keychar.charAt(val+1));
  else
   {
    // The last character was Z, so it wraps to 0 and the carry moves left; the loop keeps going
    // while each character it reads is also Z, e.g. 00AZZ becomes 00B00.
    tamp.setCharAt(klenght,keychar.charAt(0));
    klenght--;
    while((klenght>=0)&&(val>=(lght-1)))
     {
      val=keychar.indexOf(key.substring(klenght,klenght+1));
      if(val==-1)
       {
        throw new Exception("key invalid");
       }
      if(val<(lght-1))
       tamp.setCharAt(klenght,keychar.charAt(val+1));
      else 	 
       {
        tamp.setCharAt(klenght,keychar.charAt(0));
        klenght--;
       }
     }
   }
  // klenght only drops below 0 when every character was Z, e.g. ZZ, so the carry ran off the left
  // end and null reports the overflow.
  if(klenght<0) return null;
  else return new String(tamp);
}
	


/**
 * Results go back through element 0 of udepcod, uusercod, serialcod and errmes; an SQLException
 * does not propagate but comes back as dash placeholders plus the driver message.
 */
public static void nextkey( String qualifier,int timeout,
			    String[] udepcod,    String[] uusercod, String[] serialcod,String[] errmes)
			    throws Exception,SQLException
{
try{
  Connection con = DriverManager.getConnection("jdbc:default:connection");
  con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
  PreparedStatement stmt = null;
  ResultSet rs=null;
  String nkey;
  String sql;
 
  // Preset generic message; only the overflow, invalid-key and SQLException paths replace it.
  errmes[0]="Exception catch in stored procedure";
  // qualifier is joined straight onto the table name, so any schema separator must be part of it;
  // FOR UPDATE locks the pair's row so a concurrent caller for the same pair waits instead of
  // reading the same serial.
  sql="SELECT              SERIALCOD         FROM "+ qualifier+"TKEYNBER WHERE "
				+"             DEPCOD = ? AND "
				+"             USERCOD = ? FOR UPDATE ";
  stmt = con.prepareStatement(sql);
  stmt.setString(1,udepcod[0]);
  stmt.setString(2, uusercod[0]);
  stmt .setQueryTimeout(timeout);
  rs=stmt.executeQuery();
  if(!rs.next())
    {
       // No row yet for this pair: the first serial is 00001, which is stored and returned without
       // the update step.
       nkey= "00001";
       sql="INSERT INTO "+ qualifier+"TKEYNBER ("
			 	+"                   DEPCOD,"
				+"                   USERCOD,"
				+"                   SERIALCOD )"
			 	+"           VALUES (?,"
			 	+"                   ?,"
				+"                   ?) ";
       if(rs!=null)rs.close();
       if(stmt!=null)stmt.close();
       stmt = con.prepareStatement(sql);
       stmt.setString(1,udepcod[0]);
       stmt.setString(2, uusercod[0]);
       stmt.setString(3,  nkey);
       stmt.executeUpdate();
       serialcod[0]=nkey;
       // A null nkey skips the update below.
       nkey=null;
    }
   else 
     {
      try{ nkey=nextvalue(rs.getString(1));
           
           // Overflow from ZZZZZ: nothing is written and the marker +++++ is returned.
           if(nkey==null)
            {
             errmes[0]="key overflow";
	         serialcod[0]= "+++++";
	        }
         }
      catch(Exception e) 
	  	{
	     // nextvalue throws when the stored serial holds a character outside keychar; the row is
	     // left unchanged.
	     errmes[0]="key invalid";
	     serialcod[0]= "-----";
	     nkey=null;
	  	} 
     }	
  if(nkey !=null)
   { 

      sql="UPDATE "+ qualifier+"TKEYNBER"
				+" SET SERIALCOD =  ? "
				+" WHERE"
				+"    ("
				+"       ( "
				+"          DEPCOD =  ? AND "
				+"          USERCOD =  ? "
				+"       )"
				+"    )";
      
      if(rs!=null)rs.close();
      if(stmt!=null)stmt.close();
      stmt = con.prepareStatement(sql);
      // Parameter 1 is set last, after nkey has been cut down.
      stmt.setString(2,udepcod[0]);
      stmt.setString(3,uusercod[0]);
      nkey.trim();
      int lg=nkey.length();
      // Only the last five characters are stored, e.g. a six-character value 000010 would be saved
      // as 00010.
      if(lg>5)nkey=nkey.substring(lg-5);
      stmt.setString(1,nkey);

      stmt.executeUpdate();
      serialcod[0]=nkey;
   }
  
  if(rs!=null)rs.close();
  if(stmt!=null)stmt.close();
 
  if(con!=null)con.close();
 }
 catch ( SQLException e ) 
  {
	 	 errmes[0]=e.getMessage();
     	udepcod[0]=  "--";
     	uusercod[0]= "---";
    	serialcod[0]="-----";
  }	
}



/**
 * Allocates the next user code for depcod[0] into uscod[0]; department 00 is a control row whose
 * USERCOD names the department in use, and passing 00 selects that department.
 */
public static void nextuser( String qualifier,int timeout,
			     String[] depcod,String[] uscod,String[] errmes)
			    throws Exception,SQLException
{
try{
  Connection con = DriverManager.getConnection("jdbc:default:connection");
  con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
  PreparedStatement stmt = null;
  ResultSet rs=null;
  String nkey;
  String sql;

  String depart= depcod[0];

  errmes[0]="Exception catch in stored procedure";
 
  if(depart.equals( "00"))
   {

  sql="SELECT              USERCOD         FROM "+ qualifier+"TUSNBER WHERE "
				+"             DEPCOD = ? "; 
  stmt = con.prepareStatement(sql);
  stmt.setString(1,depart);
  stmt .setQueryTimeout(timeout);
  rs=stmt.executeQuery();
  // Empty for 00: seeds 00 with 001, so the current department reads as 01, and starts department
  // 01 at user 001, returning 01 and 001.
  if(!rs.next())
    {
       nkey= "001";
       sql="INSERT INTO "+ qualifier+"TUSNBER ("
			 	+"                   DEPCOD,"
				+"                   USERCOD )"
			 	+"           VALUES (?,"
				+"                   ?) ";
       if(rs!=null)rs.close();
       if(stmt!=null)stmt.close();
       stmt = con.prepareStatement(sql);
       stmt.setString(1,depart);
 	   stmt.setString(2,  nkey);
       stmt.executeUpdate();
       uscod[0]=nkey;

       // also create the first real department
 	   depcod[0]="01";
       // Reuses the same INSERT text for the second department.
       stmt = con.prepareStatement(sql);
       stmt.setString(1,depcod[0]);
 	   stmt.setString(2,  uscod[0]);
	   stmt.executeUpdate();
       nkey=null;

       if(rs!=null)rs.close();
       if(stmt!=null)stmt.close();
       if(con!=null)con.close();
       return;
    }
  // The control row's code minus its first character is the department, e.g. 001 gives 01.
  depart=rs.getString(1);
  depart=depart.substring(1);
  depcod[0]=depart;
   }

  // Locks the department's row so the read and the update below are not interleaved with another
  // caller.
  sql="SELECT              USERCOD         FROM "+ qualifier+"TUSNBER WHERE "
				+"             DEPCOD = ? FOR UPDATE ";  
  if(rs!=null)rs.close();
  if(stmt!=null)stmt.close();
  stmt = con.prepareStatement(sql);
  stmt.setString(1,depart);
  stmt.setQueryTimeout(timeout);
  rs=stmt.executeQuery();
  if(!rs.next())
    {
       // The department has no row yet, so its first user is 001.
       nkey= "001";
       sql="INSERT INTO "+ qualifier+"TUSNBER ("
			 	+"                   DEPCOD,"
				+"                   USERCOD )"
			 	+"           VALUES (?,"
				+"                   ?) ";
       stmt = con.prepareStatement(sql);
       stmt.setString(1,depart);
       stmt.setString(2,  nkey);
       stmt.executeUpdate();
       uscod[0]=nkey;

       if(rs!=null)rs.close();
       if(stmt!=null)stmt.close();
       if(con!=null)con.close();
       return;
    }	  
  nkey=rs.getString(1);
  try{
       nkey=nextvalue(nkey);
       // user codes of this department are exhausted: move on to the next department
       while((nkey==null)&&(depart!=null))
        {
         try{
              // Advances the department in base 36, e.g. 09 to 0A; ZZ overflows and no code is
              // returned.
              depart=nextvalue(depart);
              if(depart==null)
               {
                uscod[0]="+++";
                errmes[0]="key overflow";
                if(rs!=null)rs.close();
                if(stmt!=null)stmt.close();
                if(con!=null)con.close();
                return;
               }
            }
         catch(Exception e1)
            {
             // The department code holds a character outside keychar.
             uscod[0]="+++";
             errmes[0]="key invalid";
             if(rs!=null)rs.close();
             if(stmt!=null)stmt.close();
             if(con!=null)con.close();
             return;
            }
         // This read of the next department carries no FOR UPDATE.
         sql="SELECT              USERCOD         FROM "+ qualifier+"TUSNBER WHERE "
				+"             DEPCOD = ? ";
         if(rs!=null)rs.close();
         if(stmt!=null)stmt.close();
         stmt = con.prepareStatement(sql);
         stmt.setString(1,depart);
         depcod[0]=depart;
         stmt .setQueryTimeout(timeout);
         rs=stmt.executeQuery();
         // A department never used before starts at 001 and the call ends here.
         if(!rs.next())
          {
           nkey= "001";
           sql="INSERT INTO "+ qualifier+"TUSNBER ("
			 	+"                   DEPCOD,"
				+"                   USERCOD )"
			 	+"           VALUES (?,"
				+"                   ?) ";
           stmt = con.prepareStatement(sql);
           stmt.setString(1,depart);
           stmt.setString(2,  nkey);
           stmt.executeUpdate();
           uscod[0]=nkey;

           if(rs!=null)rs.close();
           if(stmt!=null)stmt.close();
           if(con!=null)con.close();
           return;
          }
         nkey=rs.getString(1);
         // If this department is also full, nkey is null again and the loop tries the next one.
         nkey=nextvalue(nkey);
         if(nkey!=null)
          {
           nkey.trim();
           int lg=nkey.length();
           if(lg>3)nkey=nkey.substring(lg-3);
          }
        }
     }
  catch(Exception e) 
     {
      // Reached when a stored user code is not valid base 36, whether it came from the first
      // department or a later one.
      uscod[0]="---";
      errmes[0]="key invalid";
      if(rs!=null)rs.close();
      if(stmt!=null)stmt.close();
      if(con!=null)con.close();
      return; 
     } 
    
  if(nkey != null)
   { 
    sql="UPDATE "+ qualifier+"TUSNBER"
		+" SET USERCOD =  ? "
		+" WHERE"
		+"    ("
		+"       ( "
		+"          DEPCOD =  ? "
		+"       )"
		+"    )";
      
    if(stmt!=null)stmt.close();
    stmt = con.prepareStatement(sql);
    // depcod[0] is the department whose code was computed: the one passed in, the one read from
    // 00, or the last one advanced to.
    stmt.setString(2, depcod[0]);

    stmt.setString(1, nkey);

    stmt.executeUpdate();
    uscod[0]=nkey;
   }
  
  if(rs!=null)rs.close();
  if(stmt!=null)stmt.close();
   
  if(con!=null)con.close();
 }
 catch ( SQLException e ) 
  {
	 	 // As in nextkey, SQL failures come back as dash placeholders plus the driver message.
	 	 errmes[0]=e.getMessage();
     	 depcod[0]=  "--";
     	 uscod[0]  = "---";
  }	
}


}
