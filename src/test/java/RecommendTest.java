/*
 * Serializes an untrained CPTF with two users and five songs, runs Recommend on it for user u2
 * with a count of 3, and checks each of the six printed lines against the three songs that predict
 * ranks highest at that pace.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class RecommendTest {
    @Test
    void printsTheTopSongsPerPaceHighestFirst() throws Exception {
        TreeMap<String, Integer> users = new TreeMap<>();
        TreeMap<String, Integer> songs = new TreeMap<>();
        // Ids are numbered in insertion order, so u2 maps to row 1.
        for (String u : new String[]{"u1", "u2"}) users.put(u, users.size());
        for (String s : new String[]{"s1", "s2", "s3", "s4", "s5"}) songs.put(s, songs.size());
        ArrayList<CPTF.Tuple> tr = new ArrayList<>();
        tr.add(new CPTF.Tuple(new int[]{0, 1, 2}, 4));
        CPTF model = new CPTF(tr, users, songs);
        File file = File.createTempFile("model", ".ser");
        file.deleteOnExit();
        model.serialize(file.getPath());

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard output is captured into buf and restored in finally, even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            Recommend.main(new String[]{ file.getPath(), "u2", "3" });
        } finally {
            System.setOut(out);
        }

        String[] lines = buf.toString().split("\\R");
        assertEquals(6, lines.length);
        for (int c = 0; c < 6; c++) {
            int pace = c;
            String best = songs.keySet().stream()
                    .sorted(Comparator.comparingDouble((String s) -> -model.predict(new int[]{1, songs.get(s), pace})))
                    .limit(3).collect(Collectors.joining(" "));
            assertEquals(best, lines[c], "pace " + c);
        }
    }
}
