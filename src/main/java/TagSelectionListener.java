/*
 * Keeps a reference to an EditorGUI and does nothing when a list selection changes.
 */
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TagSelectionListener implements ListSelectionListener {

    final EditorGUI owner;

    TagSelectionListener(EditorGUI gui) {
        owner = gui;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
    }
}
