/*
 * Names an ArrayList of Transaction and adds no behaviour.
 */
package com.talnoria.android.data;

import java.util.ArrayList;

public class Transactions extends ArrayList<Transaction> {

}
