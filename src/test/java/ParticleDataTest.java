/*
 * Feeds a fixed byte buffer to EntityManager.loadData, then reads its two static tables, unitTable
 * and unitTableScaled, by reflection and checks the row count, the row width, single cells and the
 * scaled columns.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParticleDataTest {

    @Test
    public void loadDataReadsRowsOfTheLastWidthAndScalesTheVarianceColumns() throws Exception {
        byte data[] = { 22, 2, 10, 0, (byte) 0xFF, (byte) 0xFF, 23, 6, 1, 0, 2, 0, (byte) 0xE8, 3, 50, 0, 20, 0, 10, 0,
                        99, 22, 3, 44, 1, 5, 0, 6, 0, 23, 6, 0, 0, 0, 0, (byte) 0xC8, 0, 25, 0, 0, 0, 0, 0 };
        EntityManager.loadData(data);
        // Reflection reaches the tables; get(null) reads them as static fields, so no instance is
        // needed.
        short table[][] = (short[][]) Game.field(EntityManager.class, "unitTable").get(null);
        short scaled[][] = (short[][]) Game.field(EntityManager.class, "unitTableScaled").get(null);
        assertEquals(2, table.length);
        assertEquals(3, table[0].length);
        assertEquals(10, table[0][0]);
        // A value of -1 shows the cells are read as signed 16-bit numbers.
        assertEquals(-1, table[0][1]);
        assertEquals(300, table[1][0]);
        assertEquals(6, table[1][2]);
        // Variance columns become a share of the column before them: 50 % of 1000, 10 % of 20.
        assertEquals(1000, scaled[0][2]);
        assertEquals(500, scaled[0][3]);
        assertEquals(2, scaled[0][5]);
        assertEquals(50, scaled[1][3]);
    }
}
