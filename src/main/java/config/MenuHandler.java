/*
 * Creates Swing menus on first request and caches each one by id, so later calls return the same
 * object.
 */
package config;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

public class MenuHandler {

    /**
     * Titles of the top-level menus, added to the bar in this order.
     */
    static final String topLevel[]= {"File","Edit","Applications","Settings","Help"};
    protected final Map<String, MenuElement> component= new HashMap<>();

    public JMenuBar getMenuBar() {
        if(component.containsKey("mainMenu")) {
            return (JMenuBar) component.get("mainMenu");
        }
        JMenuBar mainMenu= new JMenuBar();
        for(String title:topLevel) {
            mainMenu.add((JMenu)getMenu(title, "mainMenu"));
        }
        component.put("mainMenu",mainMenu);
        return mainMenu;
    }
    /**
     * Caches under "menu_"+type+"_"+name; the name "mainMenu" yields a JMenu titled by type, and
     * any other name yields a plain JMenuItem labelled by name, so type then only affects the id.
     */
    public JMenuItem getMenu(String type, String name) {
        JMenuItem  menuItem;
        String id="menu_"+type+"_"+name;
        if(component.containsKey(id)) {
            return (JMenuItem) component.get(id);
        }
        if(name.equals("mainMenu")) menuItem= (JMenu) new JMenu(type);
        else menuItem= new JMenuItem(name);
        component.put(id,menuItem);
        return menuItem;
    }
}
