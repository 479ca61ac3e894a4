/*
 * Builds one page of a paged grid of card sets. onCreate cuts this page's slice out of the full
 * set list for the card set type, puts the starred set first on the opening page when one applies,
 * and pads the slice with nulls up to rows times columns. The inner adapter renders each cell and
 * loads set images on a background thread. It also records progress bars and images so the owner
 * can later update loading progress or unlock them. Taps become bus events carrying the set's
 * absolute number, page start plus cell position, and subclasses decide purchase state through
 * three abstract checks.
 */
package com.vallavio.android.flashcards.sets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.vallavio.android.flashcards.DrawHelper;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.StarsRepository;
import com.vallavio.android.flashcards.events.CardSetClickedEvent;
import com.vallavio.android.flashcards.events.CardSetSelectedEvent;
import com.vallavio.android.flashcards.events.CardSetUnselectedEvent;
import com.vallavio.android.flashcards.model.CardSet;
import com.vallavio.android.flashcards.util.TextViewUtils;
import com.vallavio.android.flashcards.util.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * A page showing a grid of card sets.
 */
public abstract class AbstractSetsPageFragment extends Fragment {
    /**
     * How many times an image load that failed with a NullPointerException is resubscribed before
     * it stops retrying.
     */
    private static final int RETRY_MAX_ATTEMPTS = 3;

    /**
     * Cells of this page in display order; null entries are padding and render as invisible cells.
     * The adapter, the click handlers and onResume all index into it.
     */
    private List<CardSet> cardSets = new ArrayList<>();
    /**
     * Holds the image loading subscriptions so onDestroy can dispose them together.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    private StarsRepository starsRepository;
    private CardSet starsSet;
    CardSetsGridViewAdapter setsAdapter;
    /**
     * Page range read from the arguments: index 0 is the first set number on the page and index 1
     * its last; index 0 is also added to cell positions to form the set numbers posted on the bus.
     */
    int[] intArray;
    private DrawHelper drawHelper;
    private DisplayMetrics display;
    private int imageWidth;
    private int imageHeight;
    /**
     * Card set type from the arguments; 0 and 1 can show the starred set, 3 to 6 get selectable
     * cells, and each value picks a free count in getFreeCardsCount.
     */
    private int mCardSetType;
    private int rowsCount;
    private int columnsCount;
    private int mRows;
    private int mColumns;
    private GridView gridView;

    public AbstractSetsPageFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle is required, since every read here calls it directly; only the
        // range may be absent.
        intArray = getArguments().getIntArray("cardsets_range");
        this.mCardSetType = getArguments().getInt("cardsets");
        rowsCount = getArguments().getInt("raw");
        columnsCount = getArguments().getInt("column");

        starsRepository = StarsRepository.getInstance();
        starsSet = starsRepository.getStarsCardSet();

        List<CardSet> cards = new ArrayList<>();

        // Without a range the page holds only padding.
        if (intArray != null) {
            int endIndex = 0;

            List<CardSet> cardSetsList = getCardSets();
            if (cardSetsList != null) {
                // endIndex is clamped to the list length so the subList calls below stay in
                // bounds. With stars it is used as an exclusive bound; without stars it is
                // inclusive and gets + 1 later.
                if (cardSetsList.size() > intArray[1]) {
                    endIndex = intArray[1];
                } else if (isStarsSetExists()) {
                    endIndex = cardSetsList.size();
                } else {
                    endIndex = cardSetsList.size() - 1;
                }
            }

            // When the starred set shows, it takes the first cell of the first page, so every
            // later set sits one slot on: with range {0, 8} over 20 sets the page gets the starred
            // set plus subList(0, 8), nine cells, and range {9, 17} takes subList(8, 17), again
            // nine.
            if (isStarsSetExists()) {
                if (intArray[0] == 0) {
                    cards.add(starsSet);
                    cards.addAll(cardSetsList.subList(intArray[0], endIndex));
                } else {
                    cards.addAll(cardSetsList.subList(intArray[0] - 1, endIndex));
                }
            } else {
                // Here the end is inclusive: range {0, 8} gives subList(0, 9), nine sets; with
                // only 5 sets endIndex is 4, subList(0, 5) yields all five and the loop below adds
                // four nulls to fill a 3 by 3 grid.
                cards.addAll(cardSetsList.subList(intArray[0], endIndex + 1));
            }
        }

        // Pad the page with empty cells up to the full grid size
        int emptyCellsCount = rowsCount * columnsCount - cards.size();
        // If the slice already exceeds the grid the count is negative and nothing is added.
        for (int i = 0; i < emptyCellsCount; i++) {
            cards.add(null);
        }
        this.cardSets.addAll(cards);
    }

    /**
     * True only when the stars repository holds starred cards and the type is 0 or 1; the slicing
     * in onCreate and the free cut-off in the image callback both shift by one on this result.
     */
    private boolean isStarsSetExists() {
        return !starsRepository.isStarsEmpty() && (mCardSetType == 0 || mCardSetType == 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_cardsets_slide_page, container, false);

        // Must run before the adapter renders, because getView reads display and drawHelper is
        // used on the next line.
        calculateDimensions();
        mColumns = drawHelper.getCardSetColumns();

        gridView = rootView
                .findViewById(R.id.fragment_cardssets_slide_page_gridview);
        // The column count comes from the arguments, matching the grid size used for padding in
        // onCreate.
        gridView.setNumColumns(columnsCount);
        gridView.setVerticalSpacing(0);
        setsAdapter = new CardSetsGridViewAdapter(getActivity());
        gridView.setAdapter(setsAdapter);
        // Types 3 to 6 handle taps per cell inside the adapter, so only the other types get a
        // grid-wide listener.
        if ((mCardSetType != 3) &&
                (mCardSetType != 4) &&
                (mCardSetType != 5) &&
                (mCardSetType != 6)) {
            gridView.setOnItemClickListener((parent, view, position, id) -> {
                        if (position < cardSets.size()) {
                            // Absolute set number, e.g. range start 9 and cell 2 give 11.
                            int cardSetNumber = intArray[0] + position;
                            FlashCardsApplication.getInstance().getBus().post(new CardSetClickedEvent(cardSetNumber));
                        }
                    }
            );
        }
        return rootView;
    }

    private List<CardSet> getCardSets() {
        return FlashCardsApplication.getInstance().getExpansionFileInfoManager().getGameCardSet(mCardSetType);
    }

    private void calculateDimensions() {
        display = getResources().getDisplayMetrics();
        drawHelper = new DrawHelper(getActivity());
        imageWidth = drawHelper.getCardSetImageWidth();
        imageHeight = drawHelper.getCardSetImageHeight();
    }

    /**
     * When true, sets past the free count are treated as unlocked: no lock icon, selectable, and
     * not cleared in onResume.
     */
    abstract boolean isCardClickAdditionalRequirements();

    /**
     * When true, unlocked sets whose assets are not ready show fully opaque without a progress
     * bar.
     */
    abstract boolean isPrePurchase();

    /**
     * Gates whether paid progress bars show progress and whether hidePaidProgress restores paid
     * images.
     */
    abstract boolean isPaid();

    /**
     * Number of leading sets treated as free for the current type; type 6 uses Integer.MAX_VALUE
     * so no set counts as locked, and types outside the listed ones get a different large default.
     */
    private int getFreeCardsCount() {
        int freeCardsCount;
        switch (mCardSetType) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
                freeCardsCount = 3;
                break;
            case 6:
                freeCardsCount = Integer.MAX_VALUE;
                break;
            default:
                freeCardsCount = 1073741823;
        }
        return freeCardsCount;
    }

    /**
     * Adapter over cardSets. It inflates a fresh view on every call without reusing convertView,
     * and appends to the four lists below as image loads finish, so the lists grow with each
     * render.
     */
    class CardSetsGridViewAdapter extends BaseAdapter {
        /**
         * Bars and images are split by whether the cell falls before the free cut-off; the update
         * and hide methods walk these lists.
         */
        List<ProgressBar> freeProgresses = new ArrayList<>();
        List<ProgressBar> paidProgresses = new ArrayList<>();
        List<AppCompatImageView> freeImages = new ArrayList<>();
        List<AppCompatImageView> paidImages = new ArrayList<>();
        private Context mContext;

        CardSetsGridViewAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            return cardSets.size();
        }

        @Override
        public Object getItem(int position) {
            return cardSets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            View view = null;
            final CardSet cardSet = cardSets.get(position);
            if (cardSet != null) {
                // Selectable layout: a tap toggles a selection mark instead of posting a click
                // event.
                if ((mCardSetType == 3) ||
                        (mCardSetType == 4) ||
                        (mCardSetType == 5) ||
                        (mCardSetType == 6)) {
                    view = inflater.inflate(R.layout.view_cardset, parent, false);
                    final AppCompatImageView mSelectedImageView = view.findViewById(R.id.view_cardsets_image_selected);
                    if (cardSet.isCardSelected()) {
                        mSelectedImageView.setVisibility(View.VISIBLE);
                    } else {
                        mSelectedImageView.setVisibility(View.INVISIBLE);
                    }

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A locked set (past the free count, no link, no extra requirement,
                            // type not 6) posts a selected event without changing its flag, so a
                            // listener that checks isCardSelected does not add it; with range
                            // start 0 and free count 3, cell 3 is the first locked one.
                            if (intArray[0] + position >= getFreeCardsCount() && cardSet.getmLink() == null && !isCardClickAdditionalRequirements() && mCardSetType != 6) {
                                FlashCardsApplication.getInstance().getBus().post(new CardSetSelectedEvent(intArray[0] + position, FlashCardsApplication.getInstance().getAssetsLoadingManager().isImageAssetReady(cardSet.getCards().get(0).getImage())));
                                return;
                            }
                            // A set whose first card image asset is not ready also keeps its flag
                            // and reports itself not ready.
                            if (!FlashCardsApplication.getInstance().getAssetsLoadingManager().isImageAssetReady(cardSet.getCards().get(0).getImage())) {
                                FlashCardsApplication.getInstance().getBus().post(new CardSetSelectedEvent(intArray[0] + position, false));
                                return;
                            }
                            // Flipped before the event is posted so the flag and the event agree.
                            cardSets.get(position).setCardSelection(!cardSets.get(position).isCardSelected());
                            if (cardSet.isCardSelected()) {
                                mSelectedImageView.setVisibility(View.VISIBLE);
                                FlashCardsApplication.getInstance().getBus().post(new CardSetSelectedEvent(intArray[0] + position, true));
                            } else {
                                mSelectedImageView.setVisibility(View.INVISIBLE);
                                FlashCardsApplication.getInstance().getBus().post(new CardSetUnselectedEvent(intArray[0] + position));
                            }
                        }
                    });
                } else {
                    view = inflater.inflate(R.layout.view_cardset_simple, parent, false);
                }
                final AppCompatImageView imageView = view.findViewById(R.id.view_cardsets_image);
                final AppCompatImageView lockView = view.findViewById(R.id.view_cardsets_image_lock);

                TextView name = view.findViewById(R.id.view_cardsets_name);
                ProgressBar progressBar = view.findViewById(R.id.loadAssetProgress);
                TextViewUtils.setFont(name, "calibri");
                // Screens at medium density or below take the text size from a dimension resource
                // instead of the layout's.
                if (display.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
                    name.setTextSize(getResources().getDimension(R.dimen.card_sets_text_view_size));
                }
                name.setText(cardSet.getName());
                // The starred set has no image file; it uses a drawable and never shows a lock.
                if (!cardSet.getName().equals("STARRED")) {
                    // Loads the set image off the main thread: memory cache first, then the
                    // expansion file decoded at 100 by 100; any image found is stored back in the
                    // cache.
                    compositeDisposable.add(Observable.<Bitmap>create(emitter -> {
                        Bitmap imageBitmap = FlashCardsApplication.getInstance().getBitmapFromMemCache(cardSet.getImage());
                        String imgPath = "cardsets/" + cardSet.getImage();
                        if (imageBitmap == null) {
                            imageBitmap = Utils.getBitmapFromExpansionFile(imgPath,
                                    100,
                                    100);
                        }
                        if (imageBitmap == null) {
                            // A missing image is reported as a NullPointerException carrying the
                            // path, the only error type the retry below resubscribes on.
                            emitter.onError(new NullPointerException(imgPath));
                        } else {
                            FlashCardsApplication.getInstance().addBitmapToMemoryCache(cardSet.getImage(), imageBitmap);
                            emitter.onNext(imageBitmap);
                            emitter.onComplete();
                        }
                    })
                            .retryWhen(attempts ->
                                    attempts.filter(e -> e instanceof NullPointerException)
                                    .zipWith(Observable.range(1, RETRY_MAX_ATTEMPTS), (throwable, integer) -> {
                                        Log.e(AbstractSetsPageFragment.class.getSimpleName(), "retry:" + String.valueOf(integer) + " " + throwable.toString());
                                        return integer; })
                            )
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(imageBitmap -> {
                                        int cardsCount = getFreeCardsCount();
                                        // The starred set occupies a cell ahead of the free sets,
                                        // so the cut-off moves one later: type 0 with stars gives
                                        // 3 + 1 = 4, so cells 0 to 3 of the first page are free.
                                        if (isStarsSetExists()) {
                                            cardsCount += 1;
                                        }
                                        // Free cells record their bar only while their asset is
                                        // missing; every later cell records its bar for paid
                                        // progress.
                                        if (intArray[0] + position < cardsCount) {
                                            if (!FlashCardsApplication.getInstance().getAssetsLoadingManager().isImageAssetReady(cardSet.getCards().get(0).getImage())) {
                                                freeProgresses.add(progressBar);
                                            }
                                        } else {
                                            paidProgresses.add(progressBar);
                                        }
                                        imageView.setImageBitmap(imageBitmap);
                                        // Locked cell: dimmed to alpha 178 of 255 with the lock
                                        // shown, and kept in paidImages so hidePaidProgress can
                                        // restore it.
                                        if (intArray[0] + position >= cardsCount && cardSet.getmLink() == null && !isCardClickAdditionalRequirements()) {
                                            imageView.setImageAlpha(178);
                                            lockView.setVisibility(View.VISIBLE);
                                            paidImages.add(imageView);
                                        } else {
                                            lockView.setVisibility(View.INVISIBLE);
                                            // Unlocked and ready: fully opaque with no progress
                                            // bar.
                                            if (FlashCardsApplication.getInstance().getAssetsLoadingManager().isImageAssetReady(cardSet.getCards().get(0).getImage())) {
                                                imageView.setImageAlpha(255);
                                                progressBar.setVisibility(View.GONE);
                                            } else {
                                                if (isPrePurchase()) {
                                                    imageView.setImageAlpha(255);
                                                    progressBar.setVisibility(View.GONE);
                                                } else {
                                                    imageView.setImageAlpha(178);
                                                    progressBar.setVisibility(View.VISIBLE);
                                                }
                                                // Cells not yet ready are kept so the hide methods
                                                // can make them opaque when loading finishes.
                                                if (intArray[0] + position < cardsCount) {
                                                    freeImages.add(imageView);
                                                } else {
                                                    paidImages.add(imageView);
                                                }
                                            }
                                        }
                                    },
                                    throwable -> Timber.d(throwable)
                            )
                    );
                    // Runs before the image arrives, since the load is asynchronous: the cell
                    // starts dimmed with no lock until the subscriber sets its final state.
                    lockView.setVisibility(View.INVISIBLE);
                    imageView.setImageAlpha(100);
                } else {
                    name.setText(R.string.starred);
                    imageView.setImageResource(R.drawable.featured);
                    lockView.setVisibility(View.INVISIBLE);
                }
            } else {
                // Padding cells get a real but invisible view so the grid keeps its shape.
                view = inflater.inflate(R.layout.view_cardset, parent, false);
                view.setVisibility(View.INVISIBLE);
            }
            return view;
        }

        /**
         * Shows every recorded free bar and sets it to progress, whatever state it had.
         */
        public void updateFreeProgress(int progress){
            for (ProgressBar progressBar : freeProgresses){
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            }
        }

        /**
         * Hides the free bars and returns their images to full opacity.
         */
        public void hideFreeProgress(){
            for (ProgressBar progressBar : freeProgresses){
                progressBar.setVisibility(View.GONE);
            }
            for (AppCompatImageView imageView: freeImages){
                imageView.setImageAlpha(255);
            }
        }

        /**
         * Paid bars show progress only while isPaid is true; otherwise they are hidden.
         */
        public void updatePaidProgress(int progress){
            for (ProgressBar progressBar : paidProgresses){
                if (isPaid()) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Does nothing unless isPaid; then hides paid bars and makes recorded paid images opaque,
         * while lock icons stay as they were.
         */
        public void hidePaidProgress(){
            if(isPaid()){
                for (ProgressBar progressBar : paidProgresses){
                    progressBar.setVisibility(View.GONE);
                }
                for (AppCompatImageView imageView: paidImages){
                    imageView.setImageAlpha(255);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks the assets manager to reload packs each time the page returns to the foreground.
        FlashCardsApplication.getInstance().getAssetsLoadingManager().reloadPacks();
        int freeCards = getFreeCardsCount();
        // Clears selections past the free count when no extra requirement unlocks them, posting an
        // unselected event with the absolute set number for each; free count 3 on a nine-cell page
        // clears cells 3 to 8. A free count of Integer.MAX_VALUE never enters the loop, since no
        // list is larger.
        if (cardSets != null && cardSets.size() > freeCards && !isCardClickAdditionalRequirements()) {
            for (int i = freeCards; i < cardSets.size(); i++) {
                CardSet cardSet = cardSets.get(i);
                if (cardSet != null && cardSet.isCardSelected()) {
                    cardSet.setCardSelection(false);
                    FlashCardsApplication.getInstance().getBus().post(new CardSetUnselectedEvent(intArray[0] + i));
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes pending image loads so their callbacks do not touch views after the fragment is
        // gone.
        compositeDisposable.clear();
    }

}
