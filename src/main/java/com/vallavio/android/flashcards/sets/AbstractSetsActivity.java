/*
 * Shows card sets in pages of a grid, and for game modes it lets the user pick sets and start a
 * game. onCreate reads the set type from the intent and sets the title. For game types it rebuilds
 * the selection in selectedGameSets, either from the sets' own flags or from the saved lists.
 * After the first layout, updatePairs sizes the grid from the pager's measured size and splits the
 * set list into index ranges. The adapter turns each range into a SetsPageFragment page. The
 * selection travels to the next activity in intents, and onDestroy stores it back to the
 * application for the matching game type.
 */
package com.vallavio.android.flashcards.sets;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.MusicAbstractActivity;
import com.vallavio.android.flashcards.NavigationPresenter;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.StarsRepository;
import com.vallavio.android.flashcards.cards.CardsActivity;
import com.vallavio.android.flashcards.events.CardSetClickedEvent;
import com.vallavio.android.flashcards.find_card.FindCardActivity;
import com.vallavio.android.flashcards.find_word.FindWordActivity;
import com.vallavio.android.flashcards.main_menu.MainMenuAbstractActivity;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.model.CardSet;
import com.vallavio.android.flashcards.puzzle.PuzzleActivity;
import com.vallavio.android.flashcards.slideshow.SlideshowSettingDialog;
import com.vallavio.android.flashcards.util.AnalyticsUtil;
import com.vallavio.android.flashcards.util.JavaUtils;
import com.vallavio.android.flashcards.util.Utils;
import com.viewpagerindicator.NotTouchableCirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

abstract class AbstractSetsActivity extends MusicAbstractActivity {
    private static final String TAG = "SetsActivity";

    static {
        // Runs in a static initializer so vector drawables can be loaded from resources before any
        // layout of this activity is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    AppCompatImageView mTopView;
    AppCompatImageView startButton;
    /**
     * The pager widget showing the pages of card sets.
     */
    ViewPager mPager;
    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private CardSetsSlidePagerAdapter mPagerAdapter;
    String title = "";
    private NotTouchableCirclePageIndicator mCircleIndicator;
    /**
     * Read from the "cardsets" extra: 0 and 1 are the two collections, 2 is study languages, and 3
     * to 6 are the game types listed in onCreate.
     */
    int mSetType;
    /**
     * Filled by updatePairs from the pager size and passed to every page fragment, so all pages
     * use the same grid.
     */
    private int rowsCount;
    private int columnsCount;

    /**
     * contains pairs of from and to cardset indexes
     */
    private ArrayList<Pair<Integer, Integer>> pairs;
    StarsRepository starsRepository;
    /**
     * Stops onResume from registering this activity on the application bus a second time when it
     * resumes again.
     */
    boolean isBusRegistered;
    TextView setsTitleView;
    /**
     * Positions in the list from getGameCardSet, not set ids; it is sent to the game or slideshow
     * and saved in onDestroy.
     */
    final ArrayList<Integer> selectedGameSets = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Makes the hardware volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        starsRepository = StarsRepository.getInstance();

        setContentView(R.layout.activity_find_cardsets);

        startButton = findViewById(R.id.fp_start);
        // A missing extra gives 0, which shows the first collection; values outside 0 to 6 leave
        // the title empty and the start button untouched.
        mSetType = getIntent().getIntExtra("cardsets", 0);
        switch (mSetType) {
            case 0: {
                title = getResources().getString(R.string.first_collection);
                break;
            }
            case 1: {
                title = getResources().getString(R.string.second_collection);
                break;
            }
            case 2: {
                title = getResources().getString(R.string.study_languages);
                break;
            }
            // game set types: find card, find word, puzzles, slideshow
            case 3:
            case 4:
            case 5:
            case 6: {
                title = getResources().getString(R.string.theme_selection);
                startButton.setVisibility(View.VISIBLE);
                startButton.setOnClickListener(view -> {
                    // Slideshow (type 6) asks for its settings first; the other game types go
                    // straight to startPlay.
                    if (mSetType == 6) {
                        SlideshowSettingDialog slideshowDialog = new SlideshowSettingDialog(this);
                        // The slideshow always starts at card position 0; the dialog only decides
                        // whether to shuffle.
                        slideshowDialog.setDoneListener(isShuffle -> showCards(0, isShuffle));
                        // If the dialog's window cannot be styled, the exception is dropped and
                        // the dialog still shows with its default background.
                        try {
                            // transparent dialog background
                            slideshowDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        } catch (Exception ignore) {
                            ;
                        }
                        slideshowDialog.show();
                    } else {
                        startPlay();
                    }
                });
                // The button stays disabled until the loops below find at least one selected set.
                startButton.setEnabled(false);

                List<CardSet> tmpCardSets = FlashCardsApplication.getInstance().getExpansionFileInfoManager().getGameCardSet(mSetType);
                List<Integer> selectedCardSets = null;
                switch (mSetType) {
                    case 3: {
                        selectedCardSets = FlashCardsApplication.getInstance().getFindCardSelectedSets();
                        break;
                    }
                    case 4: {
                        selectedCardSets = FlashCardsApplication.getInstance().getFindWordSelectedSets();
                        break;
                    }
                    case 5: {
                        selectedCardSets = FlashCardsApplication.getInstance().getPuzzlesSelectedSets();
                        break;
                    }
                    case 6: {
                        selectedCardSets = FlashCardsApplication.getInstance().getSlideshowSelectedSets();
                        break;
                    }
                }

                // First source of selection is each CardSet's own flag; for example, flags on
                // positions 1 and 4 give selectedGameSets [1, 4] and enable the button.
                for (int position = 0; position < tmpCardSets.size(); position++) {
                    CardSet set = tmpCardSets.get(position);
                    if (set.isCardSelected()) {
                        startButton.setEnabled(true);
                        selectedGameSets.add(position);
                    }
                }

                // no selected games but exist saved selection
                if (selectedGameSets.isEmpty() && selectedCardSets != null && !selectedCardSets.isEmpty()) {
                    for (int position = 0; position < tmpCardSets.size(); position++) {
                        if (selectedCardSets.contains(position)) {
                            CardSet set = tmpCardSets.get(position);
                            set.setCardSelection(true);
                        }
                    }
                    selectedGameSets.addAll(selectedCardSets);
                    startButton.setEnabled(true);
                }

            }
        }

        mTopView = findViewById(R.id.top_view);
        mTopView.setClickable(false);
        setsTitleView = findViewById(R.id.cardset_title);

        // When there is no network and asset packs are still pending, the title area shows the
        // no-connection message instead of the title.
        if(!Utils.isNetworkConnected(this) && FlashCardsApplication.getInstance().getAssetsLoadingManager().isPendingPacks()) {
            setsTitleView.setText(R.string.no_internet_connection);
        } else {
            setsTitleView.setText(title);
        }

        AppCompatImageView home = findViewById(R.id.fp_home);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home behaves like back and returns to the main menu.
                onBackPressed();
            }
        });

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = findViewById(R.id.cardsets_pager);
        // The pager has no width or height until it is laid out, so the grid and pages are built
        // in a layout listener.
        ViewTreeObserver observer = mPager.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so this setup runs only once, not on every later layout pass.
                mPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updatePairs();
                mPagerAdapter = new CardSetsSlidePagerAdapter(getSupportFragmentManager());
                mPager.setAdapter(mPagerAdapter);
                // Restores the page passed in by a returning activity. It is clamped to the last
                // page, because a smaller screen can give fewer pages.
                int lastNumber = getIntent().getIntExtra("page_number", 0);
                if (lastNumber >= pairs.size()) {
                    lastNumber = pairs.size() - 1;
                }
                mPager.setCurrentItem(lastNumber);
                mCircleIndicator = findViewById(R.id.indicator);
                mCircleIndicator.setViewPager(mPager);
            }
        });
    }

    abstract int getFreeCardsCount();

    abstract void onCardSetClicked(CardSetClickedEvent event);

    /**
     * Clears the static state of both game activities and stores the selected cards before
     * launching. It then finishes, so back from the game does not return here.
     */
    private void startPlay() {
        AnalyticsUtil.getInstance().logGameStart(mSetType);

        navigationStart(NavigationPresenter.TO_GAME);

        FindCardActivity.clearStaticFields();
        FindWordActivity.clearStaticFields();
        FlashCardsApplication.getInstance().storeSelectedCards();
        Class<?> className = null;

        // Only types 3 to 5 reach this method, because the start button sends type 6 to the
        // slideshow dialog instead.
        switch (mSetType) {
            case 3: {
                className = FindCardActivity.class;
                break;
            }
            case 4: {
                className = FindWordActivity.class;
                break;
            }
            case 5: {
                className = PuzzleActivity.class;
                break;
            }
        }
        Intent intent = new Intent(this, className);
        // Passes the selection and current page, which the game can send back so this screen
        // reopens on the same page.
        intent.putIntegerArrayListExtra("selected_game_sets", selectedGameSets);
        intent.putExtra("page_number", mPager.getCurrentItem());
        startActivity(intent);
        finish();
    }

    /**
     * For the two collections, a null placeholder is appended when stars exist. It goes into a
     * copy, so the manager's own list is left unchanged. Every other type, 2 included, uses
     * getGameCardSet.
     */
    public List<CardSet> getCardSets() {
        List<CardSet> cardSets;
        List<CardSet> tmpCardSets;
        switch (mSetType) {
            case 0: {
                tmpCardSets = FlashCardsApplication.getInstance().getExpansionFileInfoManager().getFirstCardSets();
                boolean hasStars = !starsRepository.isStarsEmpty();
                if (hasStars) {
                    cardSets = new ArrayList<>(tmpCardSets);
                    cardSets.add(null);
                } else {
                    cardSets = tmpCardSets;
                }
                break;
            }
            case 1: {
                tmpCardSets = FlashCardsApplication.getInstance().getExpansionFileInfoManager().getSecondCardSets();
                boolean hasStars = !starsRepository.isStarsEmpty();
                if (hasStars) {
                    cardSets = new ArrayList<>(tmpCardSets);
                    cardSets.add(null);
                } else {
                    cardSets = tmpCardSets;
                }
                break;
            }
            default: {
                cardSets = FlashCardsApplication.getInstance().getExpansionFileInfoManager().getGameCardSet(mSetType);
            }
        }
        return cardSets;
    }

    private void updatePairs() {
        // Example: a pager of 1000x600 with 300x200 cards gives 3 rows and 3 columns, so 9 sets
        // per page. With 20 sets, calculateSplitIndexes(20, 9) produces the page ranges. A null
        // list counts as 0 sets.
        int maxHeight = mPager.getHeight();
        int parentWidth = mPager.getWidth();
        int cardHeight = (int) getResources().getDimension(R.dimen.card_set_grid_view_item_height);
        int cardWidth = (int) getResources().getDimension(R.dimen.card_set_grid_view_item_width);
        this.rowsCount = maxHeight / cardHeight;
        this.columnsCount = parentWidth / cardWidth;
        List<CardSet> cardSets = getCardSets();
        this.pairs = JavaUtils.calculateSplitIndexes(cardSets != null ? cardSets.size() : 0, rowsCount * columnsCount);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ViewTreeObserver observer = mPager.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                mPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updatePairs();
                int currentPage = mPager.getCurrentItem();
                // Keeps the current page if it still exists, otherwise moves to the new last page.
                if (currentPage >= pairs.size()) {
                    currentPage = pairs.size() - 1;
                }
                // The old adapter is detached before a fresh one, built on the new ranges and grid
                // size, is attached.
                mPager.setAdapter(null);
                mPagerAdapter = new CardSetsSlidePagerAdapter(getSupportFragmentManager());
                mPager.setAdapter(mPagerAdapter);
                mPager.setCurrentItem(currentPage);
                // Because getItemPosition returns POSITION_NONE, this makes every page fragment be
                // created again with the new arguments.
                notifyAdapterChanges();
                // The indicator is bound to the pager again so it counts the new pages.
                mCircleIndicator.setViewPager(mPager);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!isBusRegistered) {
            FlashCardsApplication.getInstance().getBus().register(this);
            isBusRegistered = true;
        }
    }

    /**
     * The set position is always 1. The selection, page and type are passed so CardsActivity has
     * what it needs to come back to this screen. Finishing removes this screen from the back
     * stack.
     */
    void showCards(int startingPosition, boolean shuffleCards) {
        AnalyticsUtil.getInstance().logGameStart(mSetType);

        navigationStart(NavigationPresenter.TO_GAME);

        Intent cardsIntent = new Intent(this, CardsActivity.class);
        cardsIntent.putExtra("com.vallavio.android.flashcards.ACTIVE_CARD_POSITION", startingPosition);
        cardsIntent.putExtra("com.vallavio.android.flashcards.ACTIVE_SET_POSITION", 1);
        cardsIntent.putExtra("com.vallavio.android.flashcards.INTENT_SHUFFLE_CARDS", shuffleCards);
        cardsIntent.putExtra("com.vallavio.android.flashcards.INTENT_SELECTED_CARD_SETS_INDEXES", selectedGameSets);
        cardsIntent.putExtra("page_number", mPager.getCurrentItem());
        cardsIntent.putExtra("cardsets", mSetType);
        startActivity(cardsIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        navigationStart(NavigationPresenter.TO_MENU);
        // Instead start the MainMenu activity again!
        Intent mainMenuIntent = new Intent(this, MainMenuActivity.class);
        mainMenuIntent.putExtra(MainMenuAbstractActivity.IS_RETURN, true);
        startActivity(mainMenuIntent);
        finish();
    }

    /**
     * Pager adapter for the Card View Pager
     * Used to show the pages with card sets in them
     */
    private class CardSetsSlidePagerAdapter extends FragmentStatePagerAdapter {

        CardSetsSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets only its start and end set indexes plus the grid size. The rows count
            // is stored under the key "raw", which the page fragment has to read with that exact
            // key.
            Pair<Integer, Integer> range = pairs.get(position);

            Bundle args = new Bundle();
            args.putIntArray("cardsets_range", new int[]{range.first, range.second});
            args.putInt("cardsets", mSetType);
            args.putInt("column", columnsCount);
            args.putInt("raw", rowsCount);
            Fragment fragment = new SetsPageFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // One page for each range in pairs.
            return pairs.size();
        }

        /**
         * forces every page to be recreated on notifyDataSetChanged
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Uses the stored adapter when there is one, and otherwise the adapter currently attached to
     * the pager.
     */
    void notifyAdapterChanges() {
        if (mPagerAdapter != null) {
            mPagerAdapter.notifyDataSetChanged();
        } else if (mPager != null) {
            mPager.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Saves the selection for the matching game type, so the next onCreate can restore it from
        // the saved lists. Types 0 to 2 save nothing.
        switch (mSetType) {
            case 3: {
                FlashCardsApplication.getInstance().storeFindCardSelectedSets(selectedGameSets);
                break;
            }
            case 4: {
                FlashCardsApplication.getInstance().storeFindWordSelectedSets(selectedGameSets);
                break;
            }
            case 5: {
                FlashCardsApplication.getInstance().storePuzzlesSelectedSets(selectedGameSets);
                break;
            }
            case 6: {
                FlashCardsApplication.getInstance().storeSlideshowSelectedSets(selectedGameSets);
                break;
            }
        }

        super.onDestroy();
    }

    public void requestLoadAssetsByMobileData() {
        // ask the user to confirm loading over mobile data
        FlashCardsApplication.getInstance().getAssetsLoadingManager().setMobileNetworkLoadShown(true);
        FlashCardsApplication.getInstance().getAssetsLoadingManager().getAssetPackManager().showCellularDataConfirmation(this)
                .addOnSuccessListener(confirmationDialogResult -> {
                    if (confirmationDialogResult == Activity.RESULT_OK) {
                        Timber.d("Confirmation dialog has been accepted.");
                        FlashCardsApplication.getInstance().getAssetsLoadingManager().confirmLoadByMobileData();
                    } else if (confirmationDialogResult == Activity.RESULT_CANCELED) {
                        FlashCardsApplication.getInstance().getAssetsLoadingManager().setMobileLoadDeclined(true);
                        Timber.d("Confirmation dialog has been denied by the user.");
                        setsTitleView.setText(R.string.assets_wait_for_wifi);
                    }
                });
    }
}
