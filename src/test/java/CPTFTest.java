/*
 * Unit tests for CPTF that build a one-user, one-song model through a shared helper, then set
 * factor rows, losses and rates directly before calling one method and checking the result against
 * hand-worked numbers.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

public class CPTFTest {
    /**
     * Every test model starts with a learning rate of 0.02, while tr, numF, the bold-driver flag
     * and decay vary per test.
     */
    static CPTF model(ArrayList<CPTF.Tuple> tr, int numF, boolean isBoldDriver, float decay) {
        TreeMap<String, Integer> users = new TreeMap<>();
        TreeMap<String, Integer> songs = new TreeMap<>();
        users.put("u", 0);
        songs.put("s", 0);
        return new CPTF(tr, users, songs, numF, 3, 0.02, 0.0001f, isBoldDriver, decay);
    }

    @Test
    void predictSumsOverFactorsTheProductOfOneRowPerDimension() {
        CPTF m = model(new ArrayList<>(), 2, true, -1);
        m.M[0][0] = new double[]{1, 2};
        m.M[1][0] = new double[]{3, 1};
        m.M[2][4] = new double[]{2, 5};
        // With two factors the prediction is 1*3*2 + 2*1*5 = 6 + 10 = 16.
        assertEquals(1 * 3 * 2 + 2 * 1 * 5, m.predict(new int[]{0, 0, 4}), 1e-12);
    }

    @Test
    void buildModelSkipsRowsRatedZeroOrLess() {
        ArrayList<CPTF.Tuple> tr = new ArrayList<>();
        tr.add(new CPTF.Tuple(new int[]{0, 0, 1}, 0));
        tr.add(new CPTF.Tuple(new int[]{0, 0, 2}, -3));
        CPTF m = model(tr, 2, true, -1);
        // Clones snapshot the factor rows that the two tuples index, so an in-place update by
        // buildModel would show up in the comparison.
        double[][] before = { m.M[0][0].clone(), m.M[1][0].clone(), m.M[2][1].clone(), m.M[2][2].clone() };

        m.buildModel();

        assertEquals(0, m.loss);
        assertArrayEquals(before, new double[][]{ m.M[0][0], m.M[1][0], m.M[2][1], m.M[2][2] });
    }

    @Test
    void updateLRateUsesBoldDriverFromIterationTwoElseTheDecay() {
        CPTF m = model(new ArrayList<>(), 1, true, 0.5f);
        // Loss 3 below last loss 4 raises 0.02 by 1.05; loss 5 above 4 then halves it; at
        // iteration 1 the decay 0.5 turns 0.02 into 0.01.
        m.last_loss = 4;
        m.loss = 3;
        m.updateLRate(2);
        assertEquals(0.02 * 1.05, m.lRate, 1e-12);
        m.loss = 5;
        m.updateLRate(2);
        assertEquals(0.02 * 1.05 * 0.5, m.lRate, 1e-12);
        m.lRate = 0.02;
        m.updateLRate(1);
        assertEquals(0.01, m.lRate, 1e-12);

        CPTF plain = model(new ArrayList<>(), 1, false, -1);
        plain.updateLRate(2);
        assertEquals(0.02, plain.lRate);
        plain.lRate = 0;
        plain.isBoldDriver = true;
        plain.updateLRate(2);
        assertEquals(0, plain.lRate);
    }

    @Test
    void isConvergedStopsAtOnceOnANaNLoss() {
        CPTF m = model(new ArrayList<>(), 1, true, 0.5f);
        m.last_loss = 7;
        m.loss = Double.NaN;
        assertTrue(m.isConverged(2));
        // The NaN loss is not copied into last_loss, and the rate is left as it was.
        assertEquals(7, m.last_loss);
        assertEquals(0.02, m.lRate);
    }
}
