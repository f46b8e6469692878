/*
 * Reads rating rows from a MySQL table and turns each into a training tuple of user index, song
 * index and pace with its rating. It then trains a CPTF model with the default settings and
 * serializes it to the path in the first argument, or ./model.ser.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.TreeMap;

public class Train {
    public static void main(String[] args) throws Exception{
        String outPath = args.length > 0? args[0] : "./model.ser";
        ArrayList<CPTF.Tuple> data = new ArrayList<CPTF.Tuple>();
        TreeMap<String, Integer> users = new TreeMap<String, Integer>();
        TreeMap<String, Integer> songs = new TreeMap<String, Integer>();
        
        Class.forName("com.mysql.jdbc.Driver");        
        String DB_HOST = System.getenv("DB_HOST");
        String DB_USER = System.getenv("DB_USER");
        String DB_PASS = System.getenv("DB_PASS");
        String DB_NAME = System.getenv("DB_NAME");
        String databaseURL = String.format("jdbc:mysql://%s:3306/%s", DB_HOST, DB_NAME);
        try (Connection con = DriverManager.getConnection(databaseURL, DB_USER, DB_PASS);
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT user_id, song_id, pace, rating FROM dfki_music_recommender.user_song_rates;")) {
            int i = 1;
            while (rs.next()) {
                String record = rs.getString(1)+","+rs.getString(2)+","+rs.getString(3)+","+rs.getString(4);
                String[] tokens = record.split( ",");
                String u = tokens[0];
                String s = tokens[1];
                // Pace is used as-is as the third key, and CPTF sizes that dimension to 6, so it
                // must lie in 0..5.
                int pace = Integer.parseInt( tokens[2]);
                double rate = Double.parseDouble( tokens[3]);
                // Each new id gets the map's size before insertion as its index, so ids
                // "a","b","a" map to 0,1,0.
                if(!users.containsKey( u)) users.put(u, users.size());
                if(!songs.containsKey( s)) songs.put(s, songs.size());
                data.add( new CPTF.Tuple( new int[]{users.get( u), songs.get(s), pace}, rate)); 
                System.out.printf( "Retrieving record %d : %s\n", i++, record);
            }
        }
        // Must follow the loop, since the constructor sizes the factor matrices from the final map
        // sizes.
        CPTF model = new CPTF( data, users, songs);
        model.buildModel();
        model.serialize(outPath);
    }
}
