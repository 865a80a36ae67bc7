package com.dralenia.demo.bank;

import com.dralenia.peig.lib2.PeigAPILibApplication;

/**
 * The DemoBankApplication class extends PeigAPILibApplication class
 * 
 *
 */
public class DemoBankApplication extends PeigAPILibApplication {
}
