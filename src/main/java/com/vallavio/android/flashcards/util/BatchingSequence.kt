package com.vallavio.android.flashcards.util

/**
 * Splits the source sequence into lists of at most batchSize elements
 */
internal class BatchingSequence<T>(
    val source: Sequence<T>,
    val batchSize: Int
) : Sequence<List<T>> {

    override fun iterator(): Iterator<List<T>> = object : AbstractIterator<List<T>>() {
        // A batchSize of zero or less gives no batches, instead of endless empty lists.
        val iterate = if (batchSize > 0) source.iterator() else emptyList<T>().iterator()

        override fun computeNext() {
            // take drains the shared iterator, so each batch resumes where the last stopped. Seven
            // items with size 3 give [3, 3, 1].
            if (iterate.hasNext()) setNext(iterate.asSequence().take(batchSize).toList())
            else done()
        }
    }
}
