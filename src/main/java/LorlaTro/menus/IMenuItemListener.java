package LorlaTro.menus;

/**
 * Told when a menu item is chosen; keyState holds the key bits that chose it (0x100 for OK).
 */
public interface IMenuItemListener {
	void handleStateChange(MenuItem item, int keyState);
}
