/*
 * Integration test that loads fixed rating rows into the database table, runs Train with a
 * temporary output path, deserializes the written CPTF and checks its id maps and that its
 * predictions fit the seeded ratings.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Needs the MariaDB of the README, with schema.sql loaded and DB_HOST, DB_USER, DB_PASS and DB_NAME set. */
public class TrainTest {
    /**
     * Seed rows are user, song, pace and rating; the u3/s4 pair appears twice at different paces,
     * and one of those rows has rating 0.
     */
    static final Object[][] ROWS = {
        {"u1", "s1", 0, 5.0}, {"u1", "s2", 1, 1.0}, {"u2", "s1", 0, 4.0}, {"u2", "s3", 3, 2.0},
        {"u3", "s2", 5, 4.5}, {"u3", "s4", 1, 0.0}, {"u1", "s3", 2, 2.5}, {"u3", "s4", 4, 3.0}};

    @Test
    void trainsFromTheDatabaseAndWritesTheModel() throws Exception {
        String url = String.format("jdbc:mysql://%s:3306/%s", System.getenv("DB_HOST"), System.getenv("DB_NAME"));
        try (Connection con = DriverManager.getConnection(url, System.getenv("DB_USER"), System.getenv("DB_PASS"))) {
            // Emptying the table first makes ROWS the only training data.
            con.createStatement().executeUpdate("DELETE FROM dfki_music_recommender.user_song_rates");
            PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO dfki_music_recommender.user_song_rates (user_id, song_id, pace, rating) VALUES (?, ?, ?, ?)");
            for (Object[] row : ROWS) {
                ps.setString(1, (String) row[0]);
                ps.setString(2, (String) row[1]);
                ps.setInt(3, (Integer) row[2]);
                ps.setDouble(4, (Double) row[3]);
                ps.executeUpdate();
            }
        }
        File file = File.createTempFile("model", ".ser");
        file.deleteOnExit();

        // The connection is already closed here, so Train reads the rows through its own
        // connection.
        Train.main(new String[]{ file.getPath() });

        CPTF model;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            model = (CPTF) in.readObject();
        }
        // Users and songs are expected to map to indices from 0 upward, as u1 to u3 and s1 to s4.
        assertEquals(Map.of("u1", 0, "u2", 1, "u3", 2), model.users);
        assertEquals(Map.of("s1", 0, "s2", 1, "s3", 2, "s4", 3), model.songs);
        for (Object[] row : ROWS) {
            double rate = (Double) row[3];
            // Only positive ratings are checked, within 0.05, matching CPTF skipping rows rated
            // zero or less; the pace value is used directly as the third index.
            if (rate > 0) {
                int[] keys = {model.users.get(row[0]), model.songs.get(row[1]), (Integer) row[2]};
                assertEquals(rate, model.predict(keys), 0.05, List.of(row).toString());
            }
        }
    }
}
