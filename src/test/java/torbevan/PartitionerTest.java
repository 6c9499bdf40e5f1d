/*
 * Checks that Partitioner.partition gives one line span per top-level statement, and that
 * PartitionList.updateForDeletedLines drops and shifts spans. spans renders each partition as
 * [start,stop] in iteration order.
 */
package torbevan;

import static org.junit.Assert.assertEquals;

import java.util.Iterator;

import org.junit.Test;

public class PartitionerTest {
    static String spans(PartitionList list) {
        StringBuffer sb = new StringBuffer();
        for(Iterator it = list.iterator(); it.hasNext();) {
            Partition p = (Partition)it.next();
            sb.append("[" + p.getStart() + "," + p.getStop() + "]");
        }
        return sb.toString();
    }

    @Test
    public void eachTopLevelStatementIsOnePartition() {
        String text = "import os\n"
            + "\n"
            + "# a comment\n"
            + "def f(x):\n"
            + "    y = x\n"
            + "\n"
            + "    return y  # done\n"
            + "\n"
            + "x = (1,\n"
            + "     2)\n"
            + "s = \"\"\"a\n"
            + "# in a string\n"
            + "\n"
            + "b\"\"\"\n"
            + "t = 'a#b(' \n"
            + "y = 1 + \\\n"
            + "    2\n"
            + "@dec\n"
            + "@dec2(3,\n"
            + "      4)\n"
            + "class C:\n"
            + "    pass\n"
            + "if x:\n"
            + "    pass\n"
            + "# between\n"
            + "elif y:\n"
            + "    pass\n"
            + "else:\n"
            + "    pass\n"
            + "try:\n"
            + "    1\n"
            + "except:\n"
            + "    2\n"
            + "finally:\n"
            + "    3\n"
            + "elsewhere = 1\n"
            + "    # trailing comment\n";
        assertEquals("[0,0][3,6][8,9][10,13][14,14][15,16][17,21][22,28][29,34][35,35]",
                     spans(new Partitioner().partition(text)));
    }

    @Test
    public void deletingLinesDropsAPartitionLyingWhollyInside() {
        PartitionList list = new PartitionList();
        list.addPartition(0,0);
        list.addPartition(3,4);
        list.addPartition(8,9);
        list.updateForDeletedLines(2,5);
        assertEquals("[0,0][3,4]", spans(list));
    }
}
