/*
 * Splits a run of item positions into consecutive inclusive index pairs of at most a given size,
 * for handling a list in chunks.
 */
package com.vallavio.android.flashcards.util;

import android.util.Pair;

import java.util.ArrayList;

public class JavaUtils
{
  /**
   * Rounds the chunk count up and clamps the last end to dataSize - 1; for dataSize 10 and
   * subListSize 4, the count is 10 / 4 = 2 plus one for the remainder, giving (0,3), (4,7), (8,9).
   */
  public static ArrayList<Pair<Integer, Integer>> calculateSplitIndexes(int dataSize, int subListSize)
  {
    ArrayList<Pair<Integer, Integer>> indexes = new ArrayList<>();
    int maxListIndex = subListSize != 0 ? dataSize / subListSize : 0;
    if (maxListIndex * subListSize != dataSize)
    {
      maxListIndex++;
    }
    for (int i = 0; i < maxListIndex; i++)
    {
      int itemStart = i * subListSize;
      int itemEnd = (i + 1) * subListSize;
      itemEnd = itemEnd > dataSize ? dataSize - 1 : itemEnd - 1;
      indexes.add(new Pair<>(itemStart, itemEnd));
    }
    return indexes;
  }
}
