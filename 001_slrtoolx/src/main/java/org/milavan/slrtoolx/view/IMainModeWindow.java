/*
 * Contract for a main window bound to a program mode: open and close hooks, plus its mode and
 * console.
 */
package org.milavan.slrtoolx.view;

import org.milavan.slrtoolx.ProgramMode;
import org.milavan.slrtoolx.logger.ConsoleUI;

public interface IMainModeWindow {

    void onOpen();

    boolean onClose();

    ProgramMode getMode();

    ConsoleUI getConsole();

}
