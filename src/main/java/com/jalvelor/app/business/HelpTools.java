package com.jalvelor.app.business;

import com.jalvelor.app.bis.Tools;

/**
 * The older screens' name for {@link Tools}.
 */
public class HelpTools extends Tools {
}
