/*
 * A tree leaf that carries the test result it displays, which the renderer and the run actions
 * read.
 */
package app.testbench;

import javax.swing.tree.DefaultMutableTreeNode;

class TestBenchTreeNode extends DefaultMutableTreeNode {
    final TestProgramResult test_program;

    TestBenchTreeNode(final String title, final TestProgramResult testProgram) {
        super(title);
        test_program = testProgram;
    }
}
