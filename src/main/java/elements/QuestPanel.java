/*
 * Shows a scrollable quest log over the game view. It reads each quest's text from a fixed table
 * and its status from a static state array shared by all instances. Key presses move a three-row
 * window and a selected index through the list, open a detail view that wraps the chosen quest's
 * text into pages, and step through those pages. paint draws the list, the detail view when it is
 * open, and a scroll bar. tick closes the detail of a quest not yet accepted after a short delay.
 * The constructor fixes the list geometry from the parent view's offsets before any painting.
 */
package elements;

import java.util.Vector;

import dialog.DialogScreen;
import game.GameScreen;
import game.GameView;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.KeyMapper;
import tools.Screen;
import tools.SpriteDrawer;
import tools.TextUtil;

public final class QuestPanel {

    //--- parent reference ---
    public GameView game = null;

    //--- selection state ---
    public int selectedIdx = 0;
    /**
     * Row height in pixels; rows, the cursor highlight and the text centring all step by it.
     */
    private int cellH = 0;
    private int listX = 0;
    private int listY = 0;
    /**
     * Ticks since an unaccepted quest's detail was opened; the back key is ignored in the detail
     * view while it is nonzero.
     */
    private int closeTicks = 0;
    private int panelTop = 0;
    private int totalQuests = 0;
    /**
     * Index of the first quest in the visible window. With cursorIdx it keeps selectedIdx ==
     * scrollOffset + cursorIdx, since onKey moves them together and reset zeroes all three.
     */
    private int scrollOffset = 0;
    private int visibleRows = 0;
    private int cardW = 0;
    /**
     * Vertical offset that centres a line of text within a row.
     */
    private int textPadY = 0;
    private int cursorIdx = 0;
    /**
     * Lines of the selected quest's text, built on select and shown one page at a time by curPage.
     */
    private Vector wrappedDesc = null;
    /**
     * Width of a two-digit number, so titles start at the same x after any quest number up to 99.
     */
    private int numberWidth = TextUtil.stringWidth("88");
    /**
     * True while the detail view is open; tick and the detail drawing do nothing otherwise.
     */
    public boolean selectionVisible = false;
    private int maxLinesPerPage = 2;
    /**
     * Pages of wrappedDesc at maxLinesPerPage lines each; set back to 1 when the detail closes.
     */
    public int totalPages = 1;
    private int curPage = 0;

    //--- quest data (17 quests) ---
    public final String[][] questData = {
        {"寻找小熊", "小女孩的小布熊丢失了，请帮助可怜的小女孩寻找小布熊，小布熊的背后贴有一块蓝色的布。需要找的人在（29，27）的位置", "主线任务。", "任务奖励：经验+30，金钱+1，善恶+2"},
        {"帮助妻子", "将搞外遇的男子的位置告诉他的妻子，他的妻子在村子的南方。", "主线任务。", "任务奖励：经验+15，金钱+1，善恶+2"},
        {"帮助丈夫", "答应搞外遇的男子，不将它的事告诉他的妻子。", "主线任务。", "任务奖励：经验+15，金钱+1，善恶-4"},
        {"寻找丈夫", "这个女人的丈夫不知道跑到那里去了，她请求你帮他找到丈夫。需要找的人在（6，55）的位置", "主线任务。", "任务奖励：经验+5，善恶+1"},
        {"购买礼物", "已经得到了四个金币，赶快去给姐姐买礼物吧。需要找的人在（40，44）的位置", "主线任务。", "任务奖励：经验+5，善恶+1"},
        {"帮助瑞尔", "肮脏的迈克竟然跟瑞尔的妹妹玩耍，请帮助瑞尔将迈克赶走。并将小布熊交给瑞尔。", "主线任务。", "任务奖励：经验+10，金钱+2，善恶-5"},
        {"帮助迈克", "帮助迈克将欺负人的瑞尔赶走，并将小布熊抢过来交给迈克。", "主线任务。", "任务奖励：经验+10，金钱+1，善恶+3"},
        {"看守货物", "帮助塞克看守他的仓库。", "主线任务。", "任务奖励：经验+15，金钱+1，善恶+4"},
        {"姐姐生日", "姐姐的生日马上到了，请给姐姐买一份生日礼物。姐姐最喜欢的是村中的旅行商人瑞曼卖的巧克力。需要找的人在（21，11）的位置", "主线任务。", "任务奖励：经验+5，善恶+1"},
        {"收集金币", "在村子里做好事，得到奖励的金币，收集四个金币后回来找爸爸。需要找的人分别为瓦妮莎（38，57），维琪（43，62），塞克（72，76），迈尔（29，27）", "主线任务。", "任务奖励：经验+5，善恶+1"},
        {"寻找导师", "工会好像发生的什么事，刚一到这里就出现了事件，快到导师的住所去问个究竟吧。需要找的人在（37，8）的位置", "主线任务。", "任务奖励：经验+10，善恶+1"},
        {"驱逐野狼", "将导师放在工会森林中的宝箱中的戒指取回来。并将附近的野狼赶走。工会森林的入口在工会的东方。", "主线任务。", "任务奖励：经验+50，金钱+100，善恶+15", "此任务可以吹牛。", "吹牛成功有三倍奖励。"},
        {"驱逐蜘蛛", "野餐区有野兽进行侵犯，作为英雄应该帮助众人。请速将骚扰野餐区的野兽赶走，野餐区的入口在工会的西面。", "主线任务。", "任务奖励：经验+100，金钱+300，善恶+15", "此任务可以吹牛。", "吹牛成功有三倍奖励。"},
        {"新的旅程", "现在一切要靠自己了，先去问问梅兹看看下一部做什么。", "主线任务。", "任务奖励：经验+10，善恶+1"},
        {"寻找下落", "在梅兹处得知姐姐还活着，为了寻找她的下落现在马上出发去瞭望台南边寻找。"},
        {"继续寻找", "得到的石板显示了姐姐的行踪不过不能完全看懂，视乎还需要一个什么神秘的东西做钥匙，继续到森林深处找找看。"},
        {"找寻姐姐", "一直得知了姐姐的下落，现在快去森林的最深处找姐姐吧。"}
    };

    //--- static counters ---
    public static int acceptedCount = 0;
    /**
     * Status per quest, indexed like questData: 0 not accepted, 1 active, 2 completed. It is
     * static, so other code can set it and then call updateQuests.
     */
    public static int[] questStates = new int[17];

    //--- misc ---
    public int viewState = 0;
    private Image stampImage = null;
    /**
     * Height in pixels of the scroll-bar marker and the step between its positions.
     */
    private int scrollStep = 0;

    public QuestPanel(GameView view) {
        this.game = view;
        init();
    }

    // ---- rendering ----

    public final void paint(Graphics g) {
        if (DialogScreen.isBusy()) return;
        drawPanel(g);
        if (viewState == 1) drawDetail(g);

        // The marker moves down scrollStep pixels per quest. With 17 quests scrollStep is 6, so
        // the last quest, index 16, puts the marker 96 to 102 px below the bar's top.
        int scrollX = this.game.offsetX + 160;
        int scrollY = this.game.offsetY + 28;
        g.drawImage(this.game.images[11], scrollX, scrollY, 0);
        g.setColor(0x00ffffff);
        g.fillRect(scrollX, scrollY + this.selectedIdx * this.scrollStep, 2, this.scrollStep);

        // The left button is drawn only while browsing the list.
        if (viewState == 0) this.game.drawLeftButton(g);
    }

    // ---- tick ----

    public final void tick() {
        if (!this.selectionVisible) return;
        // While an unaccepted quest is open, closeTicks counts ticks; after 16 ticks the detail view
        // closes on its own.
        if (questStates[this.selectedIdx] == 0 && ++this.closeTicks > 15) closeDetail();
    }

    // ---- input ----

    public final void onKey(int keyCode) {
        // Keys are mapped to game codes first; codes other than the listed ones are ignored.
        switch (KeyMapper.toGameKey(keyCode)) {
            case -1: // up
                if (viewState == 0) {
                    // selectedIdx is the selected quest index and wraps from the first to the
                    // last quest.
                    this.selectedIdx = --this.selectedIdx < 0 ? this.totalQuests - 1 : this.selectedIdx;
                    // cursorIdx is the row within the visibleRows rows and scrollOffset is the
                    // first listed quest. Wrapping from the top puts the cursor on the last row
                    // and scrolls to the end, e.g. 17 quests and 3 rows give offset 14 and cursor
                    // 2.
                    if (this.cursorIdx == 0 && this.scrollOffset == 0) {
                        this.cursorIdx = this.visibleRows - 1;
                        this.scrollOffset = this.totalQuests - 1 - (this.visibleRows - 1);
                    } else if (this.cursorIdx > 0) {
                        this.cursorIdx--;
                    } else if (this.cursorIdx == 0 && this.scrollOffset > 0) {
                        this.scrollOffset--;
                    }
                }
                break;
            case -2: // down
                if (viewState == 0) {
                    // Down wraps from the last quest to the first, mirroring the up key.
                    this.selectedIdx = ++this.selectedIdx > this.totalQuests - 1 ? 0 : this.selectedIdx;
                    // The largest offset is totalQuests - visibleRows, so the window never runs past
                    // the last quest.
                    if (this.cursorIdx == this.visibleRows - 1 && this.scrollOffset == this.totalQuests - 1 - (this.visibleRows - 1)) {
                        // Wrapping back to the top resets both window and cursor. With 17 quests,
                        // offset 14 and cursor 2 (quest 16) go to offset 0 and cursor 0.
                        this.cursorIdx = 0;
                        this.scrollOffset = 0;
                    } else if (this.cursorIdx == this.visibleRows - 1 && this.scrollOffset < this.totalQuests - 1 - (this.visibleRows - 1)) {
                        // When the cursor is on the last row and quests remain below, the window
                        // scrolls instead of the cursor moving.
                        this.scrollOffset++;
                    } else if (this.cursorIdx < this.visibleRows - 1) {
                        this.cursorIdx++;
                    }
                }
                break;
            case -5: // select
            case -6: // select
                if (viewState == 0) {
                    // Text is wrapped here even for an unaccepted quest, whose detail shows only a
                    // notice.
                    wrapDescription();
                    this.selectionVisible = true;
                    viewState = 1;
                } else if (viewState == 1) {
                    // A further select turns the page and wraps after the last one, e.g. with 3
                    // pages: 0, 1, 2, 0.
                    this.curPage = ++this.curPage > this.totalPages - 1 ? 0 : this.curPage;
                }
                break;
            case -7: // back
                if (viewState == 0) {
                    // Leaving the panel drops the wrapped text and zeroes the selection before
                    // switching the shared scene to 0.
                    this.wrappedDesc = null;
                    reset();
                    GameView.scene = 0;
                } else if (viewState == 1 && this.closeTicks == 0) {
                    // Back closes the detail only when closeTicks is 0, so it does nothing during
                    // the countdown of an unaccepted quest.
                    reset();
                }
                break;
        }
    }

    /**
     * Returns to the first quest with the window at the top and closes any open detail.
     */
    public final void reset() {
        this.cursorIdx = 0;
        this.selectedIdx = 0;
        this.scrollOffset = 0;
        closeDetail();
    }

    private void closeDetail() {
        // While a dialog is busy nothing is reset. Because closeTicks stays above 15, tick then
        // calls this again on every tick until the dialog is done.
        if (DialogScreen.isBusy()) return;
        this.closeTicks = 0;
        this.selectionVisible = false;
        viewState = 0;
        this.curPage = 0;
        this.totalPages = 1;
    }

    // ---- drawing ----

    private void drawList(Graphics g) {
        if (DialogScreen.isBusy()) return;

        // highlight the cursor row in menu state 3
        if (GameView.scene == 3) {
            // The highlight spans one row, shifted up 6 px to frame the text, and its y follows
            // cursorIdx, the on-screen row.
            g.setColor(0x001e4f17);
            g.fillRect(this.listX - 6, this.listY + this.cursorIdx * this.cellH - 6, 136, this.cellH);
        }

        // icon, accepted count and total count
        int iconX = Screen.centerX - 10;
        int iconY = this.listY - 23;
        g.drawImage(this.game.session.session.images[23], iconX, iconY, Graphics.TOP | Graphics.HCENTER);
        TextUtil.drawDigits(g, this.game.session.hud.images[2], 6, 9, iconX + 18, iconY + 4, acceptedCount, 1);
        // The second number is the total quest count, the length of questStates.
        TextUtil.drawDigits(g, this.game.session.hud.images[2], 6, 9, iconX + 40, iconY + 4, questStates.length, 1);

        // Draws exactly visibleRows rows starting at scrollOffset; this needs visibleRows no larger
        // than the quest count.
        for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows; i++) {
            g.setColor(0x00ffffff);
            // Row y is listY - 5 + textPadY + row * cellH, where row counts from the window top;
            // the label shows the 1-based quest number.
            g.drawString("" + (i + 1), this.listX, (this.listY - 5) + this.textPadY + (i - this.scrollOffset) * this.cellH, Graphics.TOP | Graphics.LEFT);
            switch (questStates[i]) {
                case 0: // not accepted
                    g.setColor(0x00ffffff);
                    // Quests not yet accepted show a placeholder instead of their title.
                    g.drawString("空", this.listX + this.numberWidth + 4, (this.listY - 5) + this.textPadY + (i - this.scrollOffset) * this.cellH, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1: // active
                    g.setColor(0x00ffffff);
                    g.drawString(this.questData[i][0], this.listX + this.numberWidth + 4, (this.listY - 5) + this.textPadY + (i - this.scrollOffset) * this.cellH, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2: // completed
                    g.setColor(0x00737373);
                    // Completed titles are grey.
                    g.drawString(this.questData[i][0], this.listX + this.numberWidth + 4, (this.listY - 5) + this.textPadY + (i - this.scrollOffset) * this.cellH, Graphics.TOP | Graphics.LEFT);
                    break;
            }
        }
    }

    private void drawDetail(Graphics g) {
        if (!this.selectionVisible) return;
        switch (questStates[this.selectedIdx]) {
            case 0: // not accepted
                // An unaccepted quest gets a framed notice one row below the list top instead of
                // its text.
                TextUtil.drawFramedText(g, "尚未接受", Screen.centerX, this.listY + this.textPadY + this.cellH, 0, -1, 0, -1, 0, 0);
                break;
            case 1: // active
            case 2: // completed
                if (this.wrappedDesc != null) {
                    TextUtil.drawLines(g, this.wrappedDesc, this.listX, this.listY + 102, this.maxLinesPerPage, this.curPage, 0, -1);
                    // The page indicator appears only when there are several pages, and it blinks
                    // off on every twentieth frame.
                    if (this.totalPages > 1 && GameScreen.iFrms % 20 != 0) {
                        SpriteDrawer.drawFrame(g, this.game.images[20], 6, 33, 20, 0, Screen.height - 20);
                    }
                    this.game.drawRightButton(g);
                }
                break;
        }
    }

    private void drawPanel(Graphics g) {
        // With no detail open only the list is drawn.
        if (!this.selectionVisible) { drawList(g); return; }
        g.setColor(0x00ffffff);
        g.setFont(TextUtil.font);
        if (questStates[this.selectedIdx] != 0) {
            drawList(g);
            // A completed quest also gets the stamp image near the screen centre, if the image
            // loaded.
            if (questStates[this.selectedIdx] == 2 && this.stampImage != null) {
                g.drawImage(this.stampImage, Screen.centerX + 25, Screen.centerY + 40, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            drawList(g);
        }
    }

    // ---- helpers ----

    private void wrapDescription() {
        // The old lines are dropped and collected before the new vector is built, freeing their
        // memory first.
        this.wrappedDesc = null;
        System.gc();
        this.wrappedDesc = new Vector();
        // Index 0, the title, is skipped; every later field is wrapped to cardW - 4 = 153 px and
        // appended in order.
        for (int i = 1; i < this.questData[this.selectedIdx].length; i++) {
            TextUtil.wrapText(this.wrappedDesc, this.questData[this.selectedIdx][i], this.cardW - 4, 0);
        }
        // The page count comes from the line count at 2 lines per page.
        this.totalPages = TextUtil.pageCount(this.wrappedDesc.size(), this.maxLinesPerPage);
    }

    /**
     * Drops the parent and image references so they can be collected; paint uses game, so the
     * panel can't be drawn afterwards.
     */
    public final void release() {
        this.game = null;
        this.wrappedDesc = null;
        this.stampImage = null;
        System.gc();
    }

    /**
     * Recounts acceptedCount as the number of quests with a nonzero state, so active and completed
     * quests both count.
     */
    public static final void updateQuests() {
        acceptedCount = 0;
        for (int i = 0; i < questStates.length; i++) {
            if (questStates[i] != 0) {
                ++acceptedCount;
                if (acceptedCount > questStates.length) acceptedCount = questStates.length;
            }
        }
    }

    // ---- init ----

    private void init() {
        this.closeTicks = 0;
        // Three rows of 27 px each and a 157 px card width for wrapped text.
        this.visibleRows = 3;
        this.cellH = 27;
        this.panelTop = this.game.offsetY;
        this.cardW = 157;
        this.listX = this.game.offsetX + 16;
        // The list starts 50 px below the panel top, leaving room for the count icon drawn 23 px
        // above it.
        this.listY = this.panelTop + 32 + 18;
        this.totalQuests = this.questData.length;
        // Subtraction binds before the shift, so this is (cellH - fontHeight) / 2; a 15 px font
        // gives 6. A font taller than the row would give a negative value, which is clamped to 0.
        this.textPadY = this.cellH - TextUtil.fontHeight >> 1;
        if (this.textPadY < 0) this.textPadY = 0;
        this.maxLinesPerPage = 2;
        this.stampImage = TextUtil.loadImage("/ui/chuo.png");
        // 96 / 17 + 1 = 6 px per quest.
        this.scrollStep = 96 / this.questData.length + 1;
        // acceptedCount is refreshed so the first paint shows the current count.
        updateQuests();
    }
}
