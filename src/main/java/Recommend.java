import java.io.FileInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Map;
import java.util.PriorityQueue;

public class Recommend{
    static class Song implements Comparable<Song>{
        String id;
        double rate;
        public Song(String id, double rate){
            this.id = id;this.rate = rate;
        }

        @Override
        public int compareTo(Song o) {
            // Higher rates order first, so the queue's head is the highest-rated song.
            if (this.rate < o.rate) return 1;
            if (this.rate > o.rate) return -1;
            return 0;
        }
    }
    public static void main(String[] args) throws Exception{
        String path = args.length > 0? args[0] : "./model.ser";

        String u = args.length > 1? args[1] : "1";

        int limit = args.length > 2? Integer.parseInt(args[2]) : 10;

        CPTF model = deserialize(path);
        
        // An id absent from the map yields null, and unboxing it throws NullPointerException.
        int user = model.users.get(u);
        
        // Six matches the pace levels fixed in CPTF; one output line is printed per pace level.
        for (int c = 0; c < 6; c++){
            PriorityQueue<Song> q = new PriorityQueue<Song>();
            for (Map.Entry<String, Integer> item : model.songs.entrySet()){
                double rate = model.predict(new int[]{user , item.getValue(), c});
                q.add(new Song(item.getKey(), rate));
            }

            // Every song is queued; the first limit polled are the best ones, highest first.
            int n = 0;
            while (q.size() > 0 && n++ < limit){
                System.out.print(q.poll().id);
                if (!q.isEmpty() && n < limit) System.out.print(" ");
            }
            
            System.out.println();
        }
    }

    static CPTF deserialize(String path) throws Exception{
        try (FileInputStream fileIn = new FileInputStream(path);
                ObjectInputStream in = new ObjectInputStream(fileIn)) {
            // Only the listed classes may be read and !* rejects every other one: CPTF and its Tuple
            // are the model, ArrayList and TreeMap hold its tuples and id maps, String and Integer
            // are the maps' keys and values, Number is needed as the superclass of Integer, and
            // Object is the component type of the Object[] that ArrayList checks as it reads. A new
            // class in the model's fields must be added here.
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "CPTF;CPTF$Tuple;java.util.ArrayList;java.util.TreeMap;"
                    + "java.lang.String;java.lang.Integer;java.lang.Number;java.lang.Object;!*"));
            return (CPTF) in.readObject();
        }
    }
}
