/*
 * Builds a Swing window that lists the external bitmap tags of a map file opened read-write and
 * copies their raw data from separate shared map files into that map. loadMap parses the header
 * and the tag table, reads each bitm tag through bitmSelected, keeps the external ones in bitmTags
 * and shows them in the top list. The Add, Remove and Clear buttons move TagInstance objects
 * between the top and bottom lists and track them with each tag's isAdded flag. internalize then
 * opens the shared maps it needs, writes their raw at the old index position, rewrites the raw
 * pointers and header, and updates the in-memory offsets. All of this state lives in the frame's
 * fields, so a map must be opened first; most actions check mapLoaded before doing anything.
 */
import java.awt.FileDialog;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.DefaultEditorKit;

public class EditorGUI extends JFrame implements ActionListener{
	
	/**
	 * Handle on the open map; loadMap replaces it, Close closes it, and every read and write of
	 * the map goes through it.
	 */
	public RandomAccessFileSP raf;
	public RandomAccessFileSP mmRaf;
	public RandomAccessFileSP sharRaf;
	public RandomAccessFileSP spSharRaf;
    
	/**
	 * True only after loadMap succeeds; Add, Remove, Clear, Internalize, Search, Reset, Resign and
	 * Internalize All refuse to run while it is false.
	 */
	public boolean mapLoaded = false;
	
	/**
	 * Set by main before the frame is built; newMenuBar and the file dialogs read it, so it must
	 * be set first.
	 */
	public static boolean isMac;
    public static String sysOS; 
    
    public long BitmOffset;
    public long BitmSize;
       
    public long indexOffset;
    public long indexSize;
    public long mapSize;
    /**
     * Magics derived from the index; secondaryMagic turns a stored tag or chunk-array pointer into
     * a file offset by subtraction. internalize recomputes both after the index moves.
     */
    public long primaryMagic;
    public long secondaryMagic;
       
    public long tagsOffset;
    public int tagCount;
    
    public long fileTableOffset;
    public int fileTableSize;
    
    /**
     * Count of external bitm tags, kept equal to bitmTags.size(): loadMap lowers it for each bitm
     * tag found to be internal, and internalize lowers it when it removes a tag from bitmTags.
     * Reset Tag List and Internalize All loop up to this count.
     */
    public int bitmTagsNum;
    
    /**
     * External bitm tags sorted by TagInstance.compareTo; the unsearched top list is rebuilt from
     * this list.
     */
    public ArrayList<TagInstance> bitmTags;
    /**
     * Matches of the last search, sorted; during a search, Remove and Clear return a tag to the
     * top list only if it is in here.
     */
    public ArrayList<TagInstance> searchResults;
    
    /**
     * Every tag of the map in table order, tagCount long; names from the file table are paired
     * with entries by this order.
     */
    public TagInstance[] tags;
    
	public long timeStart;
    public long timeFinished;
    public long timeTaken;
    
	/**
	 * Set by bitmSelected to the name of the format of the last chunk it read.
	 */
	public String bitmFormat;
    
	/**
	 * True while the top list shows search results instead of bitmTags; it decides how Remove and
	 * Clear reinsert tags.
	 */
	public boolean isSearched = false;
	
	public File mapFile;
	
	public String MapType;

	JMenuItem open;
    JMenuItem close;
    JMenuItem exit;
    JMenuItem about;
    JMenuItem minimize;
	
	JMenuItem cut;
	JMenuItem copy;
	JMenuItem paste;
    JMenuItem clearPrefs;
    JMenuItem search;
    JMenuItem clearSearch;
    JMenuItem resign;
    JMenuItem internAll;
	
	JLabel bitmSizeLbl;
	JLabel bitmOffLbl;
	JLabel bitmTypeLbl;
	JLabel bitmLocLbl;
	
	JTextField bitmSizeTxt;
	JTextField bitmOffTxt;
	JTextField bitmTypeTxt;
	JTextField bitmLocTxt;
	
	JButton internBtn;
	JButton addBtn;
	JButton removeBtn;
	JButton clearBtn;
    
    JList tagList;
	JList chosenList;
    
    /**
     * Per-user preferences holding the last map directory and the shared map paths, each stored
     * under its own key.
     */
    Preferences internPrefs;
	
	DefaultListModel tagListModel;
	DefaultListModel chosenListModel;
    
	ListSelectionListener selectionListener;
	
	/**
	 * The layout is null, so every widget is placed by setBounds. Before any widget is built, the
	 * constructor makes sure each of the three shared map paths is stored and asks for any that is
	 * missing. Cancelling a dialog returns before any widget below is built.
	 */
	public EditorGUI(){
		super("Halo 2 Bitmap Internalizer");
		this.setSize(500,560);
		this.setLayout(null);
		this.setVisible(true);
		this.setJMenuBar(newMenuBar());
        
        // Load Preferences
		internPrefs = Preferences.userNodeForPackage(this.getClass());
		
        // Check shared map paths
		String[] sharedPrefs = {"Main Menu", "Shared", "SP Shared"};
		
		for (int i = 0; i < sharedPrefs.length; i++) {
			
			// internPrefs.get returns the null default for a key never stored or removed by Clear
			// Shared Map Paths.
			String sharedPath = internPrefs.get(sharedPrefs[i], null);
			
			if (sharedPath == null) {
                
				// setSharedPath stores the chosen path itself and returns the text "null" on
				// cancel, which is why the check below uses equals rather than a null test.
				String filePath = setSharedPath(sharedPrefs[i]);
                
				if (filePath.equals("null")) {
					JOptionPane.showMessageDialog(EditorGUI.this, "Shared Map Opening Cancelled.", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
		}
		
		bitmSizeLbl = new JLabel("Bitm Tag Size:");
		bitmSizeLbl.setBounds(20, 270, 120, 25);
		bitmSizeLbl.setHorizontalAlignment(SwingConstants.RIGHT);
		this.add(bitmSizeLbl);
		
		bitmSizeTxt = new JTextField();
		bitmSizeTxt.setBounds(145, 270, 100, 20);
		this.add(bitmSizeTxt);

		bitmOffLbl = new JLabel("Bitm Tag Offset:");
		bitmOffLbl.setBounds(20, 295, 120, 25);
		bitmOffLbl.setHorizontalAlignment(SwingConstants.RIGHT);
		this.add(bitmOffLbl);
		
		bitmOffTxt = new JTextField();
		bitmOffTxt.setBounds(145, 295, 100, 20);
		this.add(bitmOffTxt);
		
		bitmTypeLbl = new JLabel("Bitm Type:");
		bitmTypeLbl.setBounds(270, 270, 95, 25);
		bitmTypeLbl.setHorizontalAlignment(SwingConstants.RIGHT);
		this.add(bitmTypeLbl);
		
		bitmTypeTxt = new JTextField();
		bitmTypeTxt.setBounds(375, 270, 100, 20);
		this.add(bitmTypeTxt);
        
		bitmLocLbl = new JLabel("Bitm Location:");
		bitmLocLbl.setBounds(270, 295, 95, 25);
		bitmLocLbl.setHorizontalAlignment(SwingConstants.RIGHT);
		this.add(bitmLocLbl);
		
		bitmLocTxt = new JTextField();
		bitmLocTxt.setBounds(375, 295, 100, 20);
		this.add(bitmLocTxt);

		internBtn = new JButton("Internalize");
		internBtn.setBounds(295,225,130,28);
		internBtn.addActionListener(this);
		this.add(internBtn);

		addBtn = new JButton("Add Tag");
		addBtn.setBounds(75, 225, 130, 28);
		addBtn.addActionListener(this);
		this.add(addBtn);

		removeBtn = new JButton("Remove Tag");
		removeBtn.setBounds(75, 475, 130, 28);
		removeBtn.addActionListener(this);
		this.add(removeBtn);

		clearBtn = new JButton("Clear Tags");
		clearBtn.setBounds(295, 475, 130, 28);
		clearBtn.addActionListener(this);
		this.add(clearBtn);

		tagListModel = new DefaultListModel<>();
		tagList = new JList(tagListModel);
		tagList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Selecting a tag fills the four fields; the getValueIsAdjusting check skips intermediate
		// events while the selection is still changing, so the tag is read once per selection.
		tagList.addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {

				if (!tagList.getValueIsAdjusting()) {

					Object c = tagList.getSelectedValue();

					if (c instanceof TagInstance) {

						TagInstance selectedTag = (TagInstance) c;
						// Size is shown in decimal and offset in upper-case hex, e.g. an offset of
						// 74565 shows as 0x12345.
						bitmSizeTxt.setText(Integer.toString(selectedTag.tagSize));
						bitmOffTxt.setText("0x" + Long.toHexString(selectedTag.tagOffset).toUpperCase());
						// bitmSelected re-reads this tag, so bitmFormat holds the format of its last
						// chunk.
						bitmSelected(selectedTag);
						bitmTypeTxt.setText(bitmFormat);
						// The location shown is that of the first chunk only.
						bitmLocTxt.setText(selectedTag.bitmChunks[0].rawLocation.name);
					}
				}
			}
		});
		
		JScrollPane tagScrollPanel = new JScrollPane(tagList);
		tagScrollPanel.setBounds(15, 15, 470, 200);
		this.add(tagScrollPanel);

		chosenListModel = new DefaultListModel<>();
		// The bottom list holds the tags chosen for internalizing.
		chosenList = new JList(chosenListModel);
		chosenList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JScrollPane chosenScrollPanel = new JScrollPane(chosenList);
		chosenScrollPanel.setBounds(15, 335, 470, 130);
		this.add(chosenScrollPanel);
	}

	
	/**
	 * The items are kept in fields because actionPerformed finds the clicked item by comparing the
	 * event source to them. On macOS the bar gets a Window menu with Minimize and no Exit or
	 * About; elsewhere it gets Exit and a Help menu. The items that are not built stay null and
	 * match no source.
	 */
	JMenuBar newMenuBar(){
		JMenuBar menuBar = new JMenuBar();
		
		JMenu file = new JMenu("File");
		
		open = new JMenuItem("Open");
        // getMenuShortcutKeyMask gives Command on macOS and Control elsewhere.
        open.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_O,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        open.addActionListener(this);
		file.add(open);
		
		file.addSeparator();
		
		close = new JMenuItem("Close");
        close.addActionListener(this);
        close.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_W,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
		file.add(close);
		
		
		
		JMenu edit = new JMenu("Edit");
		
		// The editing items reuse the standard text actions, which act on whichever text component
		// has focus, such as the four detail fields.
		cut = new JMenuItem(new DefaultEditorKit.CutAction());
		cut.setText("Cut");
		cut.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_X,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
		edit.add(cut);

		copy = new JMenuItem(new DefaultEditorKit.CopyAction());
		copy.setText("Copy");
		copy.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_C,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
		edit.add(copy);

		paste = new JMenuItem(new DefaultEditorKit.PasteAction());
		paste.setText("Paste");
		paste.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_V,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
		edit.add(paste);
		
		edit.addSeparator();
        
        search = new JMenuItem("Search");
        search.addActionListener(this);
		edit.add(search);
        
        clearSearch = new JMenuItem("Reset Tag List");
        clearSearch.addActionListener(this);
		edit.add(clearSearch);
		
		edit.addSeparator();
        
        internAll = new JMenuItem("Internalize All Bitmaps");
        internAll.addActionListener(this);
		edit.add(internAll);
		
		edit.addSeparator();
		
        clearPrefs = new JMenuItem("Clear Shared Map Paths");
        clearPrefs.addActionListener(this);
		edit.add(clearPrefs);
		
		resign = new JMenuItem("Resign Map");
        resign.addActionListener(this);
		edit.add(resign);
		
		if (isMac) {
			
			JMenu window = new JMenu("Window");
			
			minimize = new JMenuItem("Minimize");
			minimize.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_M,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
			minimize.addActionListener(this);
			window.add(minimize);
				
			menuBar.add(file);
			menuBar.add(edit);
			menuBar.add(window);
		}	
		else {
			
			exit = new JMenuItem("Exit");
			exit.addActionListener(this);
			file.add(exit);
			
			JMenu help = new JMenu("Help");
			about = new JMenuItem("About");
			about.addActionListener(this);
			help.add(about);
			
			menuBar.add(file);
			menuBar.add(edit);
			menuBar.add(help);
		} 
		return menuBar;
	}

	/**
	 * Dispatches every menu item and button by comparing the event source with the stored
	 * components. The branches that do file work catch their errors, print them and report them in
	 * a dialog.
	 */
	public void actionPerformed(ActionEvent event){
        
		if (event.getSource() == exit){
			System.exit(0);
		}

		else if (event.getSource() == close){
            
            try{
            
				// Close resets the shown state, bitmTags and the flags so another map can be
				// opened; the tags array and header fields stay as they are until the next loadMap
				// overwrites them.
				if (this.mapLoaded){
					
					raf.close();
					tagListModel.removeAllElements();
					chosenListModel.removeAllElements();
					bitmSizeTxt.setText("");
					bitmOffTxt.setText("");
					bitmTypeTxt.setText("");
					bitmLocTxt.setText("");
					bitmTags.clear();
					mapLoaded = false;
					isSearched = false;
					this.setTitle("Halo 2 Bitmap Internalizer");
				} 
				else JOptionPane.showMessageDialog(EditorGUI.this, "No File Open", "Error", JOptionPane.ERROR_MESSAGE);
            
            } catch(Exception ex) {
                    
                System.out.println(ex);
                ex.printStackTrace();
                JOptionPane.showMessageDialog(EditorGUI.this, "Error Closing File.", "Error", JOptionPane.ERROR_MESSAGE);
            }
		}

		else if (event.getSource() == open) {
            
            try{
				
                // Open a map if none is loaded
                if (!mapLoaded){
                    
					// Fetch Last Map Preference
					String mapPath = internPrefs.get("Last_Loaded_Map", null);
                    
                    // On macOS the native FileDialog is used; it applies no filter and returns the
                    // directory and the file name separately, which are joined into the path.
                    if(isMac) {
                        
                        FileDialog chooser = new FileDialog(EditorGUI.this, "Open Map", FileDialog.LOAD);
                        
                        if (mapPath != null)
                            chooser.setDirectory(mapPath);
                                
						chooser.setVisible(true);
                        
                        if (chooser.getFile() != null) {
                            
                            String file = chooser.getDirectory() + chooser.getFile();
                                
                            this.mapFile = new File(file);
                            
                            // Set Preferences
                            internPrefs.put("Last_Loaded_Map", chooser.getDirectory());
                            
                            // loadMap reports a failure itself and does not throw; it
                            // returns whether the map loaded.
                            this.mapLoaded = loadMap(mapFile);
                            this.setTitle("Halo 2 Bitmap Internalizer - " + chooser.getFile());
                            
                        }
                    } 
                    else{
                            
						// Elsewhere JFileChooser starts in the remembered directory and shows only
						// files that MapFilter accepts.
						JFileChooser chooser = new JFileChooser();
						if(mapPath != null) {
							
							File mapDir = new File(mapPath);
							chooser.setCurrentDirectory(mapDir);
						}
                            
						chooser.setFileFilter(new MapFilter());
                        
						int result = chooser.showOpenDialog(null);
                        
						if (result == JFileChooser.APPROVE_OPTION) {
                            
							this.mapFile = chooser.getSelectedFile();
                            
                            // Set Preferences
                            internPrefs.put("Last_Loaded_Map", mapFile.getParent());
                            
							if (mapFile != null) {
                                
								this.mapLoaded = loadMap(mapFile);
                                this.setTitle("Halo 2 Bitmap Internalizer - " + mapFile.getName());
							}
						}
					}
                }
				else
					JOptionPane.showMessageDialog(EditorGUI.this, "There already is an open map. Close that map first.", "Error", JOptionPane.ERROR_MESSAGE);
                
			}
            catch(Exception ex){
				System.out.println(ex);
				ex.printStackTrace();
				JOptionPane.showMessageDialog(EditorGUI.this, "Error creating open dialogue", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}

		else if (event.getSource() == minimize) {
			this.setExtendedState(JFrame.ICONIFIED);
		}

		else if (event.getSource() == addBtn) {
			
			if (!mapLoaded) {
				JOptionPane.showMessageDialog(EditorGUI.this, "No map is currently open.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
            
            if (tagList.getSelectedValue() == null){
                JOptionPane.showMessageDialog(EditorGUI.this, "No tag is selected.\nPlease select a tag from the top list.", "No Tag Selected", JOptionPane.ERROR_MESSAGE);
            }
			else {
                
				// The tag is removed from the top list first and the same index is selected again,
				// so the next tag moves under the selection; e.g. taking index 3 of 10 leaves the
				// former index 4 selected.
				Object c = tagList.getSelectedValue();
				int indexNum = tagList.getSelectedIndex();
				tagListModel.removeElement(c);
				tagList.setSelectedIndex(indexNum);
                
				if (c instanceof TagInstance) {
					
					TagInstance selectedTag = (TagInstance) c;
                    
					if (selectedTag.isAdded == false) {
                        
						boolean hasExternalRaw = false;
                        
						// A tag qualifies only if at least one of its chunks has its raw outside
						// this map.
						for (int i=0; i<selectedTag.bitmChunks.length; i++) {
							if (selectedTag.bitmChunks[i].rawLocation != RawLocation.THIS_MAP) {
								hasExternalRaw = true;
								break;
							}
						}
                        
						if (hasExternalRaw == false) {
							JOptionPane.showMessageDialog(EditorGUI.this, "This tag contains no external Raw", "Error", JOptionPane.ERROR_MESSAGE);
							return;
						}
						
						// isAdded marks the tag as chosen, so Search and Reset Tag List leave it
						// out of the top list.
						chosenListModel.addElement(selectedTag);
						selectedTag.isAdded = true;
					}
					else JOptionPane.showMessageDialog(EditorGUI.this, "This tag is already in the list.", "Error", JOptionPane.ERROR_MESSAGE);
				}
				else JOptionPane.showMessageDialog(EditorGUI.this, "Something is seriously screwed up.", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
        
		else if (event.getSource() == removeBtn) {
            
			if (!mapLoaded) {
				JOptionPane.showMessageDialog(EditorGUI.this, "No map is currently open.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
            
			if (chosenList.getSelectedValue() == null) {
				JOptionPane.showMessageDialog(EditorGUI.this, "No tag selected.\nPlease select a tag from the bottom list", "No Tag Selected", JOptionPane.ERROR_MESSAGE);
				return;
			}
            
			// Remove puts the tag back where it belongs. During a search it returns only if it was
			// one of the results; otherwise it goes to its sorted place.
			int selectionIndex = chosenList.getSelectedIndex();
			TagInstance selectedTag = (TagInstance) chosenList.getSelectedValue();
			selectedTag.isAdded = false;
            
			if(isSearched == true) {
                
                boolean found = false;
                
                // The top list is sorted, so a linear scan finds the first element the tag does
                // not sort after and inserts there; e.g. with [a, c, d], the tag b stops at c and
                // goes to index 1.
                for(int i = 0; i < tagListModel.getSize(); i++){
                    
                    int result = selectedTag.compareTo(tagListModel.get(i));
                    
                    if (result <= 0){
                        if (searchResults.contains(selectedTag)){
                            tagListModel.add(i, selectedTag);
                            found = true;
                            break;
                        }
                    }
                }

                // No element sorts at or after it, so it goes to the end.
                if (found == false){
                    if (searchResults.contains(selectedTag))
                    	tagListModel.add(tagListModel.getSize(), selectedTag);
                }
            } 
            else{
                
                // Without a search, the tag goes back at its sorted place among the tags in the
                // top list.
                int indexNum = -1 - Collections.binarySearch(Collections.list(tagListModel.elements()), selectedTag);
                // When no listed tag compares equal, binarySearch returns -(insertion point) - 1,
                // and -1 minus that gives the insertion point; with [a, c, d] and b it returns -2,
                // giving index 1.
                tagListModel.add(indexNum, selectedTag);
            }
            
            // The chosen list is updated last and the same index reselected, so repeated clicks
            // remove the following tags.
            chosenListModel.removeElement(selectedTag);
            chosenList.setSelectedIndex(selectionIndex);
      
		}
		else if (event.getSource() == clearBtn) {
			
			if (!mapLoaded) {
				JOptionPane.showMessageDialog(EditorGUI.this, "No map is currently open.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// Each chosen tag is reinserted the same way as in Remove; the chosen list is emptied
			// only after the loop, so index i keeps pointing at the next tag.
			for (int i = 0; i < chosenListModel.getSize(); i++) {
				
				TagInstance selectedTag = (TagInstance) chosenListModel.get(i);
				selectedTag.isAdded = false;
                
                if (isSearched == true) {
                
                    boolean found = false;
                    
                    for (int j = 0; j < tagListModel.getSize(); j++) {
                        
                        int result = selectedTag.compareTo(tagListModel.get(j));
                        
                        if (result <= 0) {
                            if (searchResults.contains(selectedTag)) {
                                tagListModel.add(j, selectedTag);
                                found = true;
                                break;
                            }
                        }
                    }
                    
                    if (found == false) {
                        if (searchResults.contains(selectedTag))
                        	tagListModel.add(tagListModel.getSize(), selectedTag);
                    }
                } 
                else tagListModel.add(-1 - Collections.binarySearch(Collections.list(tagListModel.elements()), selectedTag), selectedTag);
			}
		
            chosenListModel.removeAllElements();
		}
        
		else if (event.getSource() == internBtn) {
			if (!mapLoaded) {
				JOptionPane.showMessageDialog(EditorGUI.this, "No map is currently open.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// internalize itself reports an empty chosen list.
			internalize();
		}

        else if (event.getSource() == clearPrefs) {

            try {
                // With these keys gone, the next start of the program asks for these three paths
                // again.
                internPrefs.remove("Main Menu");
                internPrefs.remove("Shared");
                internPrefs.remove("SP Shared");
            } catch (Exception ex) {
                    
                System.out.println(ex);
                ex.printStackTrace();
                JOptionPane.showMessageDialog(EditorGUI.this, "Error clearing shared map locations.", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
        else if (event.getSource() == search) {
            
            if (!mapLoaded) {
                JOptionPane.showMessageDialog(EditorGUI.this, "No map is currently open.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            String input = JOptionPane.showInputDialog("Enter all or part of the tag name.");
            
			// A cancelled dialog returns null and reaches the "Please enter text" branch, keeping
			// the current search; an empty string matches every tag.
			if (input != null) {
                
                // A fresh list is made each time, so a list held from an earlier search is not
                // changed.
                searchResults = new ArrayList<>();
                int found = 0;
                // The top list is cleared before matching, so it stays empty when nothing is
                // found, and from here on it shows only search results.
                tagListModel.clear();
                isSearched = true;
                
                // All tags are scanned, not only bitmTags, but only external tags that are not in
                // the chosen list qualify. indexOf is case-sensitive, so "Sky" does not match
                // "sky".
                for (int i = 0; i < tagCount; i++) {
                            
                    int result = tags[i].tagName.indexOf(input);
                    
                    if (result != -1 && tags[i].isExternal && !tags[i].isAdded) {
                        found++;
                        searchResults.add(tags[i]);
                    }
                }
                
                if (found == 0) {
                    JOptionPane.showMessageDialog(EditorGUI.this, "No Results Found", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                // Sorted into the same order as bitmTags so Remove and Clear can insert by
                // comparison.
                Collections.sort(searchResults);
                
                for (int i=0; i < found; i++) {
                    tagListModel.addElement(searchResults.get(i));
                }
            
            } 
            else JOptionPane.showMessageDialog(EditorGUI.this, "Please enter text.", "Error", JOptionPane.ERROR_MESSAGE);
        }
        else if (event.getSource() == resign) {
        
            if (!mapLoaded) {
                JOptionPane.showMessageDialog(EditorGUI.this, "No map is currently open.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            try {
                int bufferSize;
                // Resign replaces the unsigned 32-bit value at offset 720 with the XOR of every
                // little-endian 32-bit word from offset 2048 up to mapSize, read in buffers of at
                // most 20,000,000 bytes. The old value is read only to show it next to the new
                // one.
                long oldSig = raf.getUInt(720);
                int defaultBufferSize = 20000000;
                long newSig = 0;
                
                // The loop stops when pos equals mapSize, and the last buffer takes whatever
                // remains; e.g. for a mapSize of 2048 + 50,000,000, the buffers are 20,000,000,
                // 20,000,000 and 10,000,000 bytes.
                for(long pos = 2048; pos != mapSize; pos += bufferSize){

                    if (mapSize - pos >= defaultBufferSize) 
	                	bufferSize = defaultBufferSize;
	                else 
	                	bufferSize = (int)(mapSize - pos);
	                
	                // buffer loads bufferSize bytes from pos, and the getBuffedUInt calls below
	                // read them four at a time in turn.
	                raf.buffer(pos, bufferSize);
                	
                	for(int i = 0; i < bufferSize; i+=4) {
                    	newSig = newSig ^ raf.getBuffedUInt();
        			}
        		}
            
        		raf.putUInt(720, newSig);
                JOptionPane.showMessageDialog(null, "Sig succesfully written!\nOld Sig = 0x" + Long.toHexString(oldSig).toUpperCase() + "\nNew Sig = 0x" + Long.toHexString(newSig).toUpperCase(), "Complete", JOptionPane.INFORMATION_MESSAGE);
                
            } catch (Exception ex) {
                System.out.println(ex);
                ex.printStackTrace();
                JOptionPane.showMessageDialog(EditorGUI.this, "Error resigning map.", "Error", JOptionPane.ERROR_MESSAGE);
            }   
        }
        else if (event.getSource() == clearSearch) {
            if (!mapLoaded) {
                JOptionPane.showMessageDialog(EditorGUI.this, "No map is currently open.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // searchResults is null until the first search.
            if (searchResults != null)
                searchResults.clear();
            tagListModel.clear();

            // Restores the unsearched view from bitmTags, less the chosen tags as in Search;
            // bitmTagsNum must equal bitmTags.size().
            for (int i=0; i < bitmTagsNum; i++) {
                if (!bitmTags.get(i).isAdded)
                    tagListModel.addElement(bitmTags.get(i));
            }
            
            isSearched = false;
        }
        else if (event.getSource() == internAll) {
            
            if (!mapLoaded) {
                JOptionPane.showMessageDialog(EditorGUI.this, "No map is currently open.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // Puts every external bitm tag not yet internalized into the chosen list, whatever
            // the chosen list and a search held.
            chosenListModel.removeAllElements();
            for (int i = 0; i < bitmTagsNum; i++) {
                chosenListModel.addElement(bitmTags.get(i));
            }
            
            // The top list is emptied to match; after internalizing it stays empty until a search
            // or Reset Tag List refills it.
            tagListModel.removeAllElements();
            
            internalize();
        }
        else if(event.getSource() == about) {
            JOptionPane.showMessageDialog(this, "Created By: MapSmith42\n\nThanks To:\nRiverCoder - source and help\nGreyFox - testing and suggestions\nAll other testers and helpers");
        }
	}



// Methods -----------------------------------------------------------------
    
	boolean loadMap(File mapFile) {
        
        try {
            // Parses the map into the fields and fills the top list, returning true on success;
            // any exception is printed, reported in a dialog and turned into false. The map is
            // opened read-write because internalize and Resign write through this same handle, and
            // all multi-byte values are read little-endian.
            raf = new RandomAccessFileSP(mapFile, "rw");
            raf.setByteOrder(ByteOrder.LITTLE_ENDIAN);
            timeStart = System.currentTimeMillis();
            // Header fields: the map size is at 0x8, the index offset and size are at 0x10 and
            // 0x14, and the file table offset and size are at 0x2C4 and 0x2C8.
            mapSize = raf.getUInt(0x8);
            indexOffset = raf.getUInt(0x10);
            indexSize = raf.getUInt(0x14);
            fileTableOffset = raf.getUInt(0x2C4);
            fileTableSize = raf.getInt(0x2C8);

            System.out.println("Map Size: " + mapSize + "\nIndexOffset: " + indexOffset + "\nIndex Size: " + indexSize + "\nFile Table Offset: " + fileTableOffset + "\nFile Table Size: " + fileTableSize);

            // primaryMagic is the value stored at indexOffset minus (indexOffset + 0x20); the next
            // line subtracts it from a pointer read in the index to get a file offset.
            primaryMagic = (raf.getUInt(indexOffset)) - (indexOffset + 0x20);
            System.out.println("The Primary Magic is = 0x" + Long.toHexString(primaryMagic).toUpperCase());
        
            // Reads the pointer at indexOffset + 0x8 and turns it into a file offset with
            // primaryMagic. It then reads the value 0x8 past that offset and subtracts the end of
            // the index, indexOffset + indexSize.
            secondaryMagic = raf.getUInt(raf.getUInt(indexOffset + 0x8) - primaryMagic + 0x8) - (indexOffset + indexSize);
            System.out.println("The Secondary Magic = 0x" + Long.toHexString(secondaryMagic).toUpperCase());

            // Tag entries start after the 0x20 bytes at indexOffset and a table of 12-byte entries
            // whose count is stored at indexOffset + 0x4; e.g. a count of 100 puts them at
            // indexOffset + 0x20 + 0x4B0.
            tagsOffset = (indexOffset + 0x20) + (raf.getUInt(indexOffset + 0x4) * 0xC);
            tagCount = raf.getInt(indexOffset + 0x18);
            System.out.println("Number of Tags: " + tagCount);
            
            // Each tag entry is 16 bytes, read in turn from the buffer: a 4-character type, an ID,
            // a pointer and a size.
            raf.buffer(tagsOffset, tagCount * 0x10);
            
            tags = new TagInstance[tagCount];
            bitmTagsNum = 0;
            
            for (int i=0; i < tagCount; i++) {
                
                tags[i] = new TagInstance();
                
                tags[i].tagType = raf.getBuffedString(4, true);
                tags[i].tagID = raf.getBuffedUInt();
                // The stored pointer becomes a file offset by subtracting secondaryMagic.
                tags[i].tagOffset = (raf.getBuffedUInt()) - secondaryMagic;
                tags[i].tagSize = raf.getBuffedInt();

                // bitmTagsNum first counts every bitm tag; the loop further down lowers it for the
                // internal ones.
                if (tags[i].tagType.equals("bitm")) {
                    tags[i].isBitm = true;
                    bitmTagsNum++;
                }
                else
                    tags[i].isBitm = false;
            }
            
            System.out.println("bitmTagsNum: " + bitmTagsNum);
            
            // The file table holds one name per tag, in the same order as the entries, so the
            // names are read in sequence.
            raf.buffer(fileTableOffset, fileTableSize);

            for (int i = 0; i < tagCount; i++) {
                tags[i].tagName = raf.getBuffedString();
            }
        
            bitmTags = new ArrayList<>();

            for (int i = 0; i < tagCount; i++) {
                
                if (tags[i].isBitm) {
                    
                    // A bitm tag is external only if none of its chunks has raw in this map, and
                    // each internal one lowers bitmTagsNum so the count ends equal to
                    // bitmTags.size(); e.g. 10 bitm tags with 3 internal leave 7 in both.
                    // bitmSelected must run first because the check reads the chunks it builds.
                    tags[i].isExternal = true;
                    bitmSelected(tags[i]);
                    
                    for (int j=0; j < tags[i].bitmChunkCount; j++) {
                        
                        if(tags[i].bitmChunks[j].rawLocation == RawLocation.THIS_MAP){
                            tags[i].isExternal = false;
                            bitmTagsNum--;
                            break;
                        }
                    }
                    
                    if(tags[i].isExternal)
                        bitmTags.add(tags[i]);
                }
            }

            // Sorted once here; Remove, Clear and Reset Tag List rely on this order.
            Collections.sort(bitmTags);

            for (int i=0; i < bitmTagsNum; i++)
                tagListModel.addElement(bitmTags.get(i));
            

            // A map with no external bitmaps still loads and returns true; only a notice is shown.
            if (tagListModel.getSize() == 0)
                JOptionPane.showMessageDialog(EditorGUI.this, "This map contains no external bitmaps.", "No External Bitmaps", JOptionPane.ERROR_MESSAGE);
    		
            timeFinished = System.currentTimeMillis(); 
    		timeTaken = timeFinished - timeStart;
		 
    		System.out.println("Load Map Completed in " + timeTaken + " milliseconds"); 	
    		return true;
        } 
        catch(Exception ex){
                System.out.println(ex);
                ex.printStackTrace();
                JOptionPane.showMessageDialog(EditorGUI.this, "Cannot read from File.", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
	}

    /*
     * bitm tag structure:
     *
     * 0x44 = ushort bitmTotalCount
     * 0x48 = uint pointerFTarray
     * chunkSize = 0x74
     * each type/format offset = 0x00C + (0x74 * i)
     * each raw pointer offset = 0x01C + (0x74 * i)
     * each raw pointer offset += 0x004
     * each raw size offset = 0x034 + (0x74 * i)
     * each raw size offset += 0x004
     */
    
	void bitmSelected(TagInstance selectedTag){
		
		try{
            // Rebuilds selectedTag.bitmChunks from the tag's data in the file, replacing any
            // earlier chunk objects, and leaves bitmFormat naming the last chunk's format. The
            // whole tag is buffered, so every offset below is relative to the tag's start. Errors
            // are reported in a dialog and not passed to the caller.
            raf.buffer(selectedTag.tagOffset, selectedTag.tagSize);
            // The chunk count is an unsigned 16-bit value at 0x44 in the tag.
            selectedTag.bitmChunkCount = raf.getBuffedUShort(0x44);
            selectedTag.bitmChunks = new BitmChunk[selectedTag.bitmChunkCount];
            // The pointer at 0x48 becomes a tag-relative offset: subtracting secondaryMagic gives
            // a file offset, and subtracting tagOffset makes it relative to the buffer; e.g. a
            // file offset of tagOffset + 0x100 gives 0x100.
            int pointerFTS = (int) (raf.getBuffedUInt(0x48) - secondaryMagic - selectedTag.tagOffset);

            for (int i=0; i < selectedTag.bitmChunkCount; i++){
                
                selectedTag.bitmChunks[i] = new BitmChunk();
                // Chunks are 0x74 bytes apart, so with the array at 0x100, chunk 2 starts at 0x100
                // + 0xE8 = 0x1E8.
                selectedTag.bitmChunks[i].chunkOffset = (pointerFTS + (i * 0x74));
                selectedTag.bitmChunks[i].formatValue = raf.getBuffedUShort(selectedTag.bitmChunks[i].chunkOffset +0xC);
                
                // Format values without a case, such as 4, get the default name.
                switch (selectedTag.bitmChunks[i].formatValue) {
                    case 0:
                        bitmFormat = "A8";
                        break;
                    case 1:
                        bitmFormat = "Y8";
                        break;
                    case 2:
                        bitmFormat = "AY8";
                        break;
                    case 3:
                        bitmFormat = "A8Y8";
                        break;
                    case 6: 
                        bitmFormat = "R5G6B5";
                        break;
                    case 8:
                        bitmFormat = "A1R5G5B5";
                        break;
                    case 9:
                        bitmFormat = "A4R4G4B4";
                        break;
                    case 10:
                    	bitmFormat = "X8R8G8B8";
                        break;
                    case 11:
                        bitmFormat = "A8R8G8B8";
                        break;
                    case 14:
                        bitmFormat = "DXT 1";
                        break;
                    case 15:
                        bitmFormat = "DXT 2/3";
                        break;
                    case 16:
                        bitmFormat = "DXT 4/5";
                        break;
                    case 17: 
                        bitmFormat = "P8";
                        break;
                    default:
                        bitmFormat = "Unkown";
                }
                
                // Each chunk has room for six LOD pointers at +0x1C and six sizes at +0x34, four
                // bytes apart. The first pointer equal to 0xFFFFFFFF ends the list, so a chunk
                // keeps between zero and six LODs.
                for (int j=0; j < 6; j++) {
                    
                    long tempRawPointer = raf.getBuffedUInt(selectedTag.bitmChunks[i].chunkOffset+0x1C+(j*4));
                    int tempSize = raf.getBuffedInt(selectedTag.bitmChunks[i].chunkOffset+0x34+(j*4));
                    
                    if (tempRawPointer == 0xFFFFFFFFL) 
                        break;
                    
                    selectedTag.bitmChunks[i].lods.add(new BitmChunk.LOD(tempRawPointer, tempSize));
                }
                
                selectedTag.bitmChunks[i].lods.trimToSize();
                // The chunk's location comes from its first LOD pointer only.
                selectedTag.bitmChunks[i].rawLocation = RawLocation.getRawLocation(selectedTag.bitmChunks[i].lods.get(0).rawPointer);
            }
        }
        catch(Exception ex){
            System.out.println(ex);
            ex.printStackTrace();
            JOptionPane.showMessageDialog(EditorGUI.this, "Error Reading Bitmap.", "Error", JOptionPane.ERROR_MESSAGE);
	   }
	}

	/**
	 * Copies the raw of every chosen tag's external chunks into the open map and points the chunks
	 * at the copies. The steps run in this order: find the shared locations needed, open one file
	 * per location, total the padded raw size, shift the map from indexOffset by that total and
	 * write the raw into that space, rewrite the LOD pointers in the shifted tags, then update the
	 * header, magics and in-memory offsets.
	 */
	void internalize() {
		
        // sharedNeeds serves as a set: a location used by many chunks is put in once, so each
        // shared map is opened once and used by every chunk that needs it.
        HashMap<RawLocation, RandomAccessFileSP> sharedMaps = new HashMap<>();
        HashMap<RawLocation, Boolean> sharedNeeds = new HashMap<>();

		try {
			if (chosenListModel.getSize() == 0){
                JOptionPane.showMessageDialog(EditorGUI.this, "No tags are selected.\nPlease add tags to the bottom list.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
            }
			
			timeStart = System.currentTimeMillis();
            
            for(int i=0; i < chosenListModel.getSize(); i++) {
                TagInstance selectedTag = (TagInstance) chosenListModel.get(i);
                for(int j=0; j < selectedTag.bitmChunks.length; j++){
                    RawLocation rl = selectedTag.bitmChunks[j].rawLocation;
                    if(rl == RawLocation.THIS_MAP)
                        continue;
                    else {
                        sharedNeeds.put(rl, true);
                    }
                }
            }
            
            RawLocation[] needs = sharedNeeds.keySet().toArray(new RawLocation[0]);
            
            for(int i=0; i < needs.length; i++) {				
                // The stored path is looked up under the location's name. A missing key asks the
                // user, and cancelling stops the run before the map is touched.
                String sharedPath = internPrefs.get(needs[i].name, null);
            
                if(sharedPath == null) {
                    String filePath = setSharedPath(needs[i].name);
                    if(filePath.equals("null")) {
                        JOptionPane.showMessageDialog(EditorGUI.this, "Internalizing Cancelled", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    sharedPath = filePath;
                }
                
                try {
                    File sharedFile = new File(sharedPath);
                    
                    // If the stored path no longer points to an existing file, the user is asked
                    // again, and setSharedPath stores the new choice.
                    if(!sharedFile.exists()) {
                        String filePath = setSharedPath(needs[i].name);
                        
                        if(filePath.equals("null")) {
                            JOptionPane.showMessageDialog(EditorGUI.this, "Internalizing Cancelled", "Error", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        sharedFile = new File(filePath);
                    }
                
                    // The shared maps are opened read-write, though this method only reads them,
                    // and finally closes them.
                    sharedMaps.put(needs[i], new RandomAccessFileSP(sharedFile, "rw"));
                }
                catch(Exception ex){
                    JOptionPane.showMessageDialog(EditorGUI.this, "Failed to Open Shared Map :" + " " + sharedPath + "\n" + "now aborting", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
				}
            }
            
            // Calculates and prints total raw size
            long rawSize = 0;
            
            // The total covers each LOD of every external chunk plus padding to a multiple of 512
            // bytes; e.g. LODs of 1000 and 512 bytes add 1024 + 512 = 1536. The total must equal
            // what the copy loop below writes, because it sets how far the map is shifted.
            for(int tagIdx=0; tagIdx < chosenListModel.getSize(); tagIdx++) {            
                TagInstance selectedTag = (TagInstance) chosenListModel.get(tagIdx);
                
                for(int j=0; j < selectedTag.bitmChunkCount; j++) {
                    if(selectedTag.bitmChunks[j].rawLocation == RawLocation.THIS_MAP)
                        continue;
                    else
                        for(int k=0; k < selectedTag.bitmChunks[j].lods.size(); k++) {
                            rawSize += selectedTag.bitmChunks[j].lods.get(k).rawSize;
                            rawSize += genPaddingSize(selectedTag.bitmChunks[j].lods.get(k).rawSize, 512);
                        }
                }
            }
            
            System.out.println("Total Raw Size: " + rawSize);
			
			// Shift tags & meta data, followed
			// by writing updated raw pointers
            raf.shift(indexOffset, rawSize);
            // raf.shift is given indexOffset and rawSize. The copies are then written one after
            // another from indexOffset on, in the same tag, chunk and LOD order as the total
            // above.
            long offsetToWrite = indexOffset;
			raf.seek(offsetToWrite);
            
			for(int tagIdx=0; tagIdx < chosenListModel.getSize(); tagIdx++) {
                TagInstance selectedTag = (TagInstance) chosenListModel.get(tagIdx);                
               
                for(int j=0; j < selectedTag.bitmChunkCount; j++) {                    
                    if(selectedTag.bitmChunks[j].rawLocation == RawLocation.THIS_MAP)
                        continue;
                    else {
                        for(int k=0; k < selectedTag.bitmChunks[j].lods.size(); k++) {
                            int tempRawSize = selectedTag.bitmChunks[j].lods.get(k).rawSize;
                            // getOffsetInSharedMap turns the LOD pointer into an offset within its
                            // shared file.
                            long offsetInShared = RawLocation.getOffsetInSharedMap(selectedTag.bitmChunks[j].lods.get(k).rawPointer);	
                            
                            // Read Shared, Write Main
                            byte[] rawData = new byte[tempRawSize];
                            // The shared file is looked up by the chunk's rawLocation, which the
                            // first loop added to sharedNeeds, so it is open here.
                            RandomAccessFileSP shared = sharedMaps.get(selectedTag.bitmChunks[j].rawLocation);
                            shared.seek(offsetInShared);
                            shared.read(rawData);
                            
                            raf.write(rawData);
                            // Each copy is zero-padded to a 512-byte boundary. The new pointer
                            // marks offsetToWrite as raw in this map, and offsetToWrite then
                            // advances by the padded size, e.g. from X to X + 1024 for a 1000-byte
                            // LOD.
                            int paddingSize = genPaddingSize(tempRawSize, 512);
                            raf.write(genPadding(paddingSize, (byte) 0));
                            
                            // Overwrite Existing Pointers
                            selectedTag.bitmChunks[j].lods.get(k).rawPointer = RawLocation.setRawLocation(offsetToWrite, RawLocation.THIS_MAP);
                        
                            // Update offset-to-write
                            offsetToWrite += tempRawSize + paddingSize;                    
                        }                        
                    }
                }
                
                // The tag is now internal: it leaves bitmTags, with bitmTagsNum lowered to keep
                // the two equal, searches skip it as not external, and it leaves the top list if
                // shown there.
                selectedTag.isAdded = false;
				selectedTag.isExternal = false;					
				bitmTagsNum--;
                bitmTags.remove(bitmTags.indexOf(selectedTag));
				
                if(tagListModel.contains(selectedTag))
                    tagListModel.removeElement(selectedTag);
            }
            
            // Update Meta Data
            for(int tagIdx=0; tagIdx < chosenListModel.getSize(); tagIdx++) {
                // In memory the tags still sit at their old tagOffset while the file has moved by
                // rawSize, so each pointer is written at tagOffset + rawSize + chunkOffset + 0x1C
                // + 4k. Chunks already in this map get their unchanged pointers written back.
                // tagOffset is raised only further down; raising it first would add rawSize twice.
                TagInstance selectedTag = (TagInstance) chosenListModel.get(tagIdx);
                
                // Update Lod Pointers
                for(int j=0; j < selectedTag.bitmChunkCount; j++) {
                    for(int k=0; k < selectedTag.bitmChunks[j].lods.size(); k++) {
                        raf.putUInt(selectedTag.tagOffset + rawSize + selectedTag.bitmChunks[j].chunkOffset + 0x1C + (k*4), selectedTag.bitmChunks[j].lods.get(k).rawPointer);
                    }
                }
            }
			
			// The header gets the grown size and the moved index. The magics and tagsOffset are
			// then recomputed from the index at its new place, the same way loadMap computes them.
			mapSize += rawSize;
			indexOffset += rawSize;
			raf.putUInt(0x8, mapSize);
			raf.putUInt(0x10, indexOffset);
			
            primaryMagic = (raf.getUInt(indexOffset)) - (indexOffset + 0x20);
            System.out.println("The Primary Magic is = 0x" + Long.toHexString(primaryMagic).toUpperCase());
            		
            secondaryMagic = (raf.getUInt(raf.getUInt(indexOffset + 0x8) - primaryMagic + 0x8)) - (indexOffset + indexSize);
			System.out.println("The Secondary Magic = 0x" + Long.toHexString(secondaryMagic).toUpperCase());

			tagsOffset = (indexOffset + 0x20) + (raf.getUInt(indexOffset + 0x4) * 0xC);
			
			// Every tag's offset moves by rawSize, so later bitmSelected calls read the shifted
			// data.
			for(int tagIdx=0; tagIdx < tagCount; tagIdx++)
				tags[tagIdx].tagOffset += rawSize;
			
			// The count is taken before the chosen list is cleared so the message can show it.
			int finalNum = chosenListModel.getSize();
			chosenListModel.clear();

			timeFinished = System.currentTimeMillis();
			timeTaken = timeFinished - timeStart;
			JOptionPane.showMessageDialog(EditorGUI.this, "Complete!\nInternalized " + finalNum + " bitmap(s) in\n" + timeTaken + " milliseconds.", "Complete", JOptionPane.INFORMATION_MESSAGE);
		}
        catch(Exception ex){
			System.out.println(ex);
			ex.printStackTrace();
			JOptionPane.showMessageDialog(EditorGUI.this, "Error Shifting Data.", "Error", JOptionPane.ERROR_MESSAGE);
		}
		finally {
			// The shared maps opened above are closed whether the run completed, was cancelled or
			// failed.
			for (RandomAccessFileSP shared : sharedMaps.values()) {
				try {
					shared.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Asks for the file of one shared map with the platform's dialog, stores its full path in the
	 * preferences under key and returns it. Cancelling returns the text "null" rather than a null
	 * reference, so callers compare with equals("null").
	 */
	String setSharedPath(String key){
        
        if (isMac){
            FileDialog chooser = new FileDialog(EditorGUI.this, "Open " + key, FileDialog.LOAD);
            chooser.setVisible(true);
            
            if (chooser.getFile() != null){
                String filePath = chooser.getDirectory() + chooser.getFile();
                internPrefs.put(key, filePath);
                return filePath;
            }
            else return "null";
        }
        else {
    		JFileChooser chooser = new JFileChooser();
    		chooser.setFileFilter(new MapFilter());
    		chooser.setDialogTitle("Open " + key);
    		int result = chooser.showOpenDialog(null);
    		
            if(result == JFileChooser.APPROVE_OPTION) {
    			
                String filePath = chooser.getSelectedFile().getPath();
    			internPrefs.put(key, filePath);
    			return filePath;
    		}
    		else return "null";
        }
	}
	
	/**
	 * Returns how many bytes bring rawSize up to a multiple of padToSize; for 1000 and 512, 1000 %
	 * 512 = 488 and 512 - 488 = 24. An exact multiple, including 0, makes the subtraction give
	 * padToSize, which is turned into 0.
	 */
	int genPaddingSize(long rawSize, int padToSize) {
		
		long paddingSize = (padToSize - (rawSize % padToSize));
		
		if (paddingSize == padToSize)
			paddingSize = 0;
		
		return (int) paddingSize;
	}
	
	/**
	 * Returns amount bytes all set to fill; Java already zeroes a new array, so the loop matters
	 * only for a non-zero fill.
	 */
	byte[] genPadding(int amount, byte fill){
		
		byte[] padding = new byte[amount];
		for (int i=0; i < amount; i++){
			padding[i] = fill;
		}
		return padding;
	}

    /**
     * Sets isMac before the frame exists, since the constructor's menu and dialogs depend on it.
     * On macOS the screen menu bar property is set before any Swing window is created so it takes
     * effect; elsewhere the system look and feel is used. A failure here is only printed, and the
     * frame is still built.
     */
    public static void main(String[] args){
        
        try {
        sysOS = System.getProperty("os.name").toLowerCase();
        
            if (sysOS.startsWith("mac os x")) {
                isMac = true;
                System.setProperty("apple.laf.useScreenMenuBar", "true");
            }
            else{
                isMac = false;
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } 
        }
        catch (Exception ex){
            System.out.println("Error in main class");
        }
        
        // The constructor already makes the frame visible; the calls below add the close
        // behaviour, centring and a fixed size.
        EditorGUI main = new EditorGUI();
        main.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        main.setLocationRelativeTo(null);
		main.setResizable(false);
        main.setVisible(true);
    }
}
