/*
 * Keeps one translation bundle for the UI and a registry of every button made through createItem,
 * so a language change can relabel them all. The bundle is chosen at class load from the input
 * locale, and that choice also selects the matching language checkbox built in the static block.
 * Choosing another checkbox loads the new bundle and rewrites the text of each registered button.
 */
package international;

import java.awt.BorderLayout;
import java.awt.im.InputContext;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import ui.GroupedButtons;

public class LanguageManager
{
	public static final int MENU = 0;
	public static final int MENUITEM = 1;
	public static final int CHECKBOX = 2;
	public static final int BUTTON = 3;

	/**
	 * Keyed by the hostId_type_key id built in createItem; the key part is read back on a language
	 * change.
	 */
	private static final Map<String,AbstractButton> menuItemContainer = new HashMap<>();

	/**
	 * Declared before messages, so its zero initialiser runs first; getLocale in the messages
	 * initialiser then overwrites it, and the static block reads the result.
	 */
	protected static int language_index = 0;

	private static ResourceBundle messages = getLocale(InputContext.getInstance().getLocale().toString());

	/**
	 * Rows of code, display name and locale prefix; a row's index matches the language_index that
	 * getLocale sets.
	 */
	protected static final String[][] languageCode = new String[][] {
			{"ENG","english","en_"},
			{"DEU","german","de_"},
			{"ESP","spanish","es_"},
			{"FRA","french","fr_"},
			{"ITA","italian","it_"},
			{"POL","polish","pl_"},
			{"SLK","slovak","sk_"},
			{"TUR","turkish","tr_"}
	};

	public static final JPanel languagePanel = new JPanel(new BorderLayout());

	static
	{
		final String[] languages = new String[languageCode.length];
		for (int l = 0; l<languages.length; l++) languages[l] = languageCode[l][1];

		final GroupedButtons languageButtons = new GroupedButtons(languages)
		{
			@Override
			public void execute()
			{
				// Each prefix has three characters and so passes getLocale's length check; for
				// example de_ loads the German bundle.
				messages = getLocale(languageCode[selected][2]);
				for (Map.Entry<String,AbstractButton> entry : menuItemContainer.entrySet())
				{
					// Drops the id prefix, which is four characters when hostId and type each have
					// one digit: 9_2_english gives english.
					String key = entry.getKey().substring(4);
					entry.getValue().setText(getInternationalizedText(key));
				}
			}

			@Override
			protected AbstractButton button(String title)
			{
				// The checkboxes go through createItem with hostId 9, so they are registered and
				// relabelled too.
				return createItem(LanguageManager.CHECKBOX, title, 9);
			}
		};

		languageButtons.setButton(language_index);

		final JPanel languageContainer = new JPanel();

		languageContainer.setLayout(new BoxLayout(languageContainer,BoxLayout.PAGE_AXIS));
		languageButtons.populate(languageContainer);

		languagePanel.add(languageContainer,BorderLayout.WEST);
	}

	public static String getInternationalizedText(String key)
	{
		String post;

		// copyc and pastev reuse the copy and paste texts but add Ctrl shortcuts; the other listed
		// keys get fixed shortcut suffixes.
		switch (key)
		{
			case "copyc":
				key = "copy";
				post = "  Ctrl+C";
				break;
			case "pastev":
				key = "paste";
				post = "  Ctrl+V";
				break;
			case "copy":
				post = "  Alt+Delete";
				break;
			case "paste":
				post = "  Alt+Insert";
				break;
			case "cut":
				post = "   Ctrl+X";
				break;
			case "selectall":
				post = "   Ctrl+A";
				break;
			default:
				post = "";
		}

		// A missing key falls back to the key itself, so an untranslated item still shows text.
		return (messages.containsKey(key) ? messages.getString(key) : key) + post;
	}

	protected static ResourceBundle getLocale(final String locale)
	{
		// A bare two-letter locale such as de fails this check and gets English; de_DE or de_
		// passes.
		if (locale.length() > 2)
		{
			if (locale.startsWith("de"))
			{
				language_index = 1;
				return ResourceBundle.getBundle("international.language_de");
			}
			if (locale.startsWith("es"))
			{
				language_index = 2;
				return ResourceBundle.getBundle("international.language_es");
			}
			if (locale.startsWith("fr"))
			{
				language_index = 3;
				return ResourceBundle.getBundle("international.language_fr");
			}
			if (locale.startsWith("it"))
			{
				language_index = 4;
				return ResourceBundle.getBundle("international.language_it");
			}
			if (locale.startsWith("pl"))
			{
				language_index = 5;
				return ResourceBundle.getBundle("international.language_pl");
			}
			if (locale.startsWith("sk"))
			{
				language_index = 6;
				return ResourceBundle.getBundle("international.language_sk");
			}
			if (locale.startsWith("tr"))
			{
				language_index = 7;
				return ResourceBundle.getBundle("international.language_tr");
			}
		}

		// Any unmatched locale selects English and index 0.
		language_index = 0;
		return ResourceBundle.getBundle("international.language_en");
	}

	public static AbstractButton createItem(int type, String key, int hostId)
	{
		// Example: hostId 9, CHECKBOX and english give 9_2_english.
		String id = hostId + "_" + type + "_" + key;

		// A repeated id returns the existing component unchanged, with no new one created.
		if (menuItemContainer.containsKey(id))
		{
			System.out.println(id + " already exists.");
			return menuItemContainer.get(id);
		}

		AbstractButton component;
		switch (type)
		{
			case MENU:
				component = new JMenu();
				break;
			case CHECKBOX:
				component = new JCheckBox();
				break;
			case BUTTON:
				component = new JButton();
				break;
			// MENUITEM and any unknown type both give a JMenuItem.
			default:
				component = new JMenuItem();
		}
		// Labelled in the current language at creation and relabelled later by the language
		// buttons.
		component.setText(getInternationalizedText(key));
		menuItemContainer.put(id,component);

		return component;
	}
}
