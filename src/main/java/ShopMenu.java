/**
 * Runs a two-level shop list. The top level lists up to four categories from
 * GameData.shopCategories, and choosing one lists that category's items from GameData.shopItems
 * with prices, the player's money and a detail line. attach wires layout children to fields by
 * layoutId and sets how many slots a page has; refreshRows rebuilds rowTable, and refreshSlots
 * paints the visible page from it. handleKeys dispatches on modeState, so an open message,
 * quantity panel or Yes/No confirmation takes every key. A confirmed purchase charges once per
 * unit through applyActionCost, may complete the item's goal, then rebuilds the list.
 */
public final class ShopMenu extends ListMenuScreen
{
	// ---- 槽口 ----
	private AnimatedSprite[]      rowViews       = new AnimatedSprite[6];
	private ShapeWidget[]   rowBoxes       = new ShapeWidget[6];
	private TextWidget[]       rowLabels      = new TextWidget[6];
	private TextWidget[]       rowPrices       = new TextWidget[6];

	/**
	 * Number of slots on a page: one more than the highest slot index attach has seen in any of
	 * the four slot ranges, so at most six.
	 */
	private int            slotCount;
	/**
	 * One row per listed entry, filled from index 0 up to rowCount: [0] label text code, [1]
	 * sprite sequence where -1 hides the sprite, [2] the category id for category rows or the
	 * GameData.shopItems index for item rows.
	 */
	private int[][]          rowTable         = new int[ 23 ][ 3 ];
	private int               rowCount;
	/**
	 * Cursor slot within the visible page, kept per menu depth, so going back to the top level
	 * restores the category cursor; the selected row is cursorIndex plus pageOffset.
	 */
	private int[]          cursorIndex    = new int[2];
	/**
	 * Row shown in slot 0, kept per menu depth.
	 */
	private int[]          pageOffset = new int[2];
	/**
	 * Only the depth-1 entry is written: the category id whose items refreshRows lists.
	 */
	private int[]          selectedItemIds     = new int[2];
	
	// ---- item list ----
	private Widget        scrollUpArrow;				// list arrow, shown with more than one row
	private Widget        scrollDownArrow;				// list arrow, shown with more than one row
	private Widget        leftPanel;			// shown in the item list (depth 1)
	private TextWidget           detailText;				// detail text of the selected item
	private TextWidget           balanceText;				// 所持金 text
	private int            menuDepth;		// current menu depth(0 or 1)

	// ---- messagebox ----
	private Widget        background;							// background shared by the dialogs
	private TextWidget           messageText;						// text(message) of messagebox
	private TextWidget			dialogFrame;	// frame of messagebox
	private int            modeState;					// current mode state
										// value(0:menu, 1:message of messagebox, 2:purchase panel, 3:confirm panel)

	// ---- purchase panel ----
	private Widget        slot1Button;						// part of purchase panel
	private Widget        buyButton;							// shown while quantity can be increased
	private Widget        decreaseButton;						// shown while quantity can be decreased
	private Widget        cancelButton;							// part of purchase panel
	private TextWidget           quantityText;					// text of quantity
	private int            unitPrice;						// price of item per unit
	private ShapeWidget purchaseFrame;						// frame of purchase panel
	private int            totalCost;				// total cost
	private TextWidget           moneyText;					// text of money on hand
	private TextWidget           costText;					// text of total cost
	private int            money;							// money on hand
	private int            remainder;						// money left after the purchase
	private TextWidget           remainderText;				// text of remainder
	private Widget        confirmButton;							// part of purchase panel
	private Widget        closeButton;							// part of purchase panel
	private Widget        confirmPanel;						// confirm panel

	// ---- confirmation messagebox ----
	private TextWidget           yesButton;							// button(Yes)
	private TextWidget           noButton;							// button(No)
	private boolean        confirmYes;						// true=Yes, false=No
	private int            selectedEntry;						// selected item entry index.
	private int            maxQuantity;						// max number of items to purchase
	private int            quantity;						// number of items to purchase
	/**
	 * Once true, refreshRows also hides every unique item that has a goal in column 7, and
	 * handleKeys makes no further completeGoal call.
	 */
	private boolean        itemUnlocked;					// result of completeGoal after a purchase

	public ShopMenu( int dbIndex ) {
		super( dbIndex );

		// コマンド 設定
		addTrigger( 1, GameData.shopTrigger );
	}

	// メニュー のリスト
	private final void addRow( int sequence, int textCode, int optionIndex )
	{
		// Rows beyond the table's 23 entries are dropped silently, so rowCount never exceeds
		// rowTable.length.
		if ( rowCount >= rowTable.length )
			return;
		rowTable[ rowCount ][ 0 ] = textCode;	// ＴＥＸＴ ＩＤ
		rowTable[ rowCount ][ 1 ] = sequence;	// ＳＥＱ ＩＤ
		rowTable[ rowCount ][ 2 ] = optionIndex;	// index of GameData shopItems[];
		++rowCount;
	}
	
	// メニュー のリストアップ
	private final void refreshRows()
	{
		// Rebuilds rowTable for the current depth, shows the side widgets only at depth 1, pulls
		// the page and cursor back inside the new list, repaints the slots, then refreshes
		// currentItem and the detail text.
		PetsApp app = (PetsApp)GameApp.instance;
		int       i, seq;
		rowCount = 0;
		// Categories stop at the first one whose column 0 is negative, or after four; column 1
		// serves as both the label text and the category id.
		if ( menuDepth == 0 ) {
			// 一覧
			for ( i = 0; i < 4 && GameData.shopCategories[ i ][ 0 ] >= 0; ++i )
				addRow( (int)GameData.shopCategories[ i ][ 0 ], (int)GameData.shopCategories[ i ][ 1 ], (int)GameData.shopCategories[ i ][ 1 ] );
			
			if ( leftPanel != null )
				leftPanel.enabled = false;
			if ( detailText != null )
				detailText.enabled = false;
			if ( balanceText != null )
				balanceText.enabled = false;
		}
		else {
			// 一覧
			for ( i = 0; i < 23; ++i ) {
				// Item columns used here: [1] category, [2] price, [4] unlock id of a unique item,
				// [5] stock id, [7] goal id.
				if ( GameData.shopItems[ i ][ 1 ] != selectedItemIds[ menuDepth ] )
					continue;
				// not for the sale?
				if ( GameData.shopItems[ i ][ 2 ] == 0 )
					continue;
				// choice seq
				seq = -1;
				// A unique item is hidden once hasUnlock reports it owned, or, when it carries a
				// goal, once itemUnlocked is set or the goal is not active; other items get sprite
				// sequence 8 while getStock of column 5 is above zero, and no sprite otherwise.
				if ( GameData.shopItems[ i ][ 4 ] != 0 ) {
					if ( app.hasUnlock( GameData.shopItems[ i ][ 4 ] ) )
						continue;
					if ( GameData.shopItems[ i ][ 7 ] != 0 && ( itemUnlocked || !app.isGoalActive( GameData.shopItems[ i ][ 7 ] ) ) )
						continue;
				}
				else if ( app.getStock( GameData.shopItems[ i ][ 5 ] ) > 0 )
					seq = 8;
				addRow( seq, (int)GameData.shopItems[ i ][ 0 ], i );
			}
			if ( leftPanel != null )
				leftPanel.enabled = true;
			if ( detailText != null )
				detailText.enabled = true;
			if ( balanceText != null )
				balanceText.enabled = true;
		}
		
		// rows gone from the list (a unique item bought): back onto the last row left
		while ( pageOffset[ menuDepth ] > 0 && cursorIndex[ menuDepth ] + pageOffset[ menuDepth ] >= rowCount )
			--pageOffset[ menuDepth ];
		// The page moves up first and the cursor only after, so the cursor keeps its slot while
		// the page can still move. E.g. with six slots, offset 1 and cursor 5 on a list shrunk
		// from 7 to 6 rows, the offset drops to 0 and row 5, the new last row, is selected. An
		// empty list ends with both at 0.
		while ( cursorIndex[ menuDepth ] > 0 && cursorIndex[ menuDepth ] + pageOffset[ menuDepth ] >= rowCount )
			--cursorIndex[ menuDepth ];

		// 槽口 を切替
		refreshSlots();

		// 選択中のアイテム を更新
		currentItem = null;
		// itemList is inherited; its element at the cursor's slot becomes currentItem, and
		// updateIcons then fills the detail text for the selected row.
		if ( itemList != null && cursorIndex[ menuDepth ] >= 0 )
			currentItem = (Widget)itemList.elements[ cursorIndex[ menuDepth ] ];
		updateIcons();
		if ( scrollUpArrow != null )
			scrollUpArrow.enabled = ( rowCount > 1 );
		if ( scrollDownArrow != null )
			scrollDownArrow.enabled = ( rowCount > 1 );
	}
	
	// 槽口 の切替
	private final void refreshSlots()
	{
		PetsApp app;
		int       i, energy;

		// Paints slot i from row pageOffset + i of the current depth; slots past the end of the
		// list hide their sprite, label, box and price. energy holds getMoney for the balance
		// text.
		energy = (app = (PetsApp)GameApp.instance).getMoney();

		for ( i = 0; i < slotCount; ++i ) {
			// row sprite
			if ( rowViews[ i ] != null ) {
				// A negative sequence hides the sprite even when the row exists.
				if ( pageOffset[ menuDepth ] + i < rowCount && rowTable[ pageOffset[ menuDepth ] + i ][ 1 ] >= 0 ) {
					rowViews[ i ].setSequence( rowTable[ pageOffset[ menuDepth ] + i ][ 1 ], 0, false );
					rowViews[ i ].enabled = true;
				}
				else
					rowViews[ i ].enabled = false;
			}
			// labels
			if ( rowLabels[ i ] != null ) {
				if ( ( pageOffset[ menuDepth ] + i ) < rowCount ) {
					rowLabels[ i ].loadText( rowTable[ pageOffset[ menuDepth ] + i ][ 0 ] );
					rowLabels[ i ].enabled = true;
				}
				else
					rowLabels[ i ].enabled = false;
			}
			// decorative plate
			if ( rowBoxes[ i ] != null ) {
				if ( ( pageOffset[ menuDepth ] + i ) < rowCount )
					rowBoxes[ i ].enabled = true;
				else
					rowBoxes[ i ].enabled = false;
			}
			// prices
			if ( rowPrices[ i ] != null ) {
				// Prices appear only at depth 1, where column 2 of the row indexes
				// GameData.shopItems. The absolute price is written, then a space and then a tilde
				// are each inserted at position 0, so the text reads tilde, space, price.
				if ( menuDepth == 1 && ( pageOffset[ menuDepth ] + i ) < rowCount ) {
					int optionIndex = (int)rowTable[ pageOffset[ menuDepth ] + i ][ 2 ];
					// price
					rowPrices[ i ].setTextFromCodes( GameApp.abs( (int)GameData.shopItems[ optionIndex ][ 2 ] ), true );
					rowPrices[ i ].insertChar( 0, (byte)' ' );
					rowPrices[ i ].insertChar( 0, (byte)'~' );
					rowPrices[ i ].enabled = true;
				}
				else
					rowPrices[ i ].enabled = false;
			}
		}

		if ( balanceText != null ) {
			// funds
			balanceText.setTextFromCodes( energy, true );
			balanceText.insertChar( 0, (byte)' ' );
			balanceText.insertChar( 0, (byte)'~' );
		}
	}
	
	// ---- 選択されたアイテム の決定 ----
	private final void selectCurrent()
	{
		PetsApp app = (PetsApp)GameApp.instance;
		// At depth 0 this opens the chosen category. At depth 1 it checks ownership, sale status
		// and funds in that order, and answers with a message, the quantity panel or the Yes/No
		// confirmation.
		int row = cursorIndex[ menuDepth ] + pageOffset[ menuDepth ];

		// トップレベル: カテゴリ を開く
		if ( menuDepth == 0 ) {
			// Depth 1 starts at the top of its list and lists the category id from column 2 of the
			// chosen row.
			++menuDepth;
			cursorIndex[ menuDepth ] = 0;
			pageOffset[ menuDepth ] = 0;
			selectedItemIds[ menuDepth ] = rowTable[ row ][ 2 ];
			// アイテム一覧 を表示
			refreshRows();
			return;
		}

		// メニュー選択
		if ( itemList == null )
			return;
		// no row there: nothing on sale
		if ( row >= rowCount )
			return;

		// アイテム のindex
		selectedEntry = rowTable[ row ][ 2 ];

		// unique item, already owned?
		if ( GameData.shopItems[ selectedEntry ][ 4 ] != 0 && app.hasUnlock( GameData.shopItems[ selectedEntry ][ 4 ] ) ) {
			showTextById( 93 );
			return;
		}

		// unit price
		unitPrice = (int)GameData.shopItems[ selectedEntry ][ 2 ];
		// not for the sale?
		if ( unitPrice <= 0 ) {
			showTextById( 186 );
			return;
		}
		// insufficient funds?
		if ( app.getMoney() < unitPrice ) {
			showTextById( 94 );
			return;
		}
		// number of items to purchase
		maxQuantity = 1;
		// Only non-unique items allow more than one unit, up to the whole number of units the
		// money covers: e.g. 250 money at price 60 gives 4. The funds check above keeps this at
		// least 1. Unique items stay at 1 and go straight to confirmation.
		if ( (int)GameData.shopItems[ selectedEntry ][ 4 ] == 0 )
			maxQuantity = app.getMoney() / unitPrice;
		quantity = 1;
		// unique item?
		if ( GameData.shopItems[ selectedEntry ][ 4 ] != 0 ) {
			// 確認ウィンドウ
			beginConfirm();
		}
		else {
			// purchase ウィンドウ
			beginPurchase();
		}
	}
	
	// メッセージ ウィンドウ の表示/非表示
	private final void setSlotsEnabled( boolean show )
	{
		// modeState becomes 1 or 0, so handleKeys routes every key to the message while it is up.
		// background is shared with the other windows.
		modeState = ( show ) ? 1 : 0;

		if ( messageText != null )
			messageText.enabled = show;
		if ( dialogFrame != null )
			dialogFrame.enabled = show;
		if ( background != null )
			background.enabled = show;
	}
	
	// メッセージ ウィンドウ を表示
	private final void showText( byte[] message )
	{
		// A null string leaves the mode and widgets unchanged.
		if ( message == null )
			return;
		setSlotsEnabled( true );
		if ( messageText != null )
			messageText.setText( message, true );
	}
	
	// メッセージ ウィンドウ を表示
	private final void showTextById( int id )
	{
		showText( GameApp.getString( id ) );
	}
	
	// 購入ウィンドウ の表示/非表示
	private final void setPurchaseEnabled( boolean show )
	{
		// Each hide resets modeState to 0 and hides the background shared with the message and
		// confirm windows, so a switch between windows must hide this one before showing the next.
		modeState = ( show ) ? 2 : 0;

		if ( slot1Button != null )
			slot1Button.enabled = show;
		if ( buyButton != null )
			buyButton.enabled = show;
		if ( decreaseButton != null )
			decreaseButton.enabled = show;
		if ( background != null )
			background.enabled = show;
		if ( cancelButton != null )
			cancelButton.enabled = show;
		if ( quantityText != null )
			quantityText.enabled = show;
		if ( purchaseFrame != null )
			purchaseFrame.enabled = show;
		if ( moneyText != null )
			moneyText.enabled = show;
		if ( costText != null )
			costText.enabled = show;
		if ( remainderText != null )
			remainderText.enabled = show;
		if ( confirmButton != null )
			confirmButton.enabled = show;
		if ( closeButton != null )
			closeButton.enabled = show;
	}
	
	// 購入ウィンドウ を開く
	private final void beginPurchase() {
		// Money is read once here; updateQuantity works out the total and remainder against this
		// value, not the live balance.
		money = ((PetsApp)GameApp.instance).getMoney();

		setPurchaseEnabled( true );
		if ( moneyText != null ) {
			// 所持金
			moneyText.setTextFromCodes( money, true );
		}
		updateQuantity();
	}

	// 数量を更新
	private final void updateQuantity() {
		if ( quantityText != null ) {
			// 数量
			quantityText.setTextFromCodes( quantity, false );
		}
		// E.g. quantity 3 at price 60 with 250 money gives a total of 180 and a remainder of 70.
		// Below, the buy button shows while more units are allowed and the decrease button while
		// quantity is above 1.
		totalCost = quantity * unitPrice;
		remainder = money - totalCost;
		if ( costText != null ) {
			// 合計
			costText.setTextFromCodes( totalCost, true );
		}
		if ( remainderText != null ) {
			// 残金
			remainderText.setTextFromCodes( remainder, true );
		}
		if ( buyButton != null )
			buyButton.enabled = ( quantity < maxQuantity );
		if ( decreaseButton != null )
			decreaseButton.enabled = ( quantity > 1 );
	}
	
	// 確認ウィンドウ の表示/非表示
	private final void setConfirmEnabled( boolean show )
	{
		// Mode 3 while the Yes/No window is up, 0 once hidden.
		modeState = ( show ) ? 3 : 0;

		if ( confirmPanel != null )
			confirmPanel.enabled = show;
		if ( yesButton != null )
			yesButton.enabled = show;
		if ( noButton != null )
			noButton.enabled = show;
		if ( background != null )
			background.enabled = show;
	}
	
	// 確認ウィンドウ を開く
	private final void beginConfirm()
	{
		setConfirmEnabled( true );
		// Each opening starts on Yes.
		confirmYes = true;
		updateConfirmChoice();
	}
	
	// Yes/No の選択表示を切替
	private final void updateConfirmChoice()
	{
		// Only the chosen button is visible; enabled stays as setConfirmEnabled left it.
		if ( yesButton != null )
			yesButton.visible = confirmYes;
		if ( noButton != null )
			noButton.visible = !confirmYes;
	}
	
	// 次のアイテム を選択
	public final Widget nextItem()
	{
		// Moves the cursor down one row. At the last slot the page scrolls while rows remain
		// below, else the list wraps to the top; a list shorter than the page wraps from its last
		// row. E.g. 8 rows and 6 slots: cursor 5 at offset 0 goes to offset 1 (row 6), then offset
		// 2 (row 7), then back to offset 0, cursor 0.
		int item;
		currentItem = null;
		
		// Returns null with no slots or no rows, leaving the cursor where it was.
		if ( slotCount <= 0 )
			return currentItem;
		// 項目なし
		if ( rowCount <= 0 )
			return currentItem;

		// 次
		item = cursorIndex[ menuDepth ] + 1;
		if ( item >= slotCount ) {
			if ( pageOffset[ menuDepth ] < rowCount - slotCount ) {
				pageOffset[ menuDepth ]++;
				item = cursorIndex[ menuDepth ];
			}
			else {
				pageOffset[ menuDepth ] = 0;
				item = 0;
			}
			// 槽口 を切替
			refreshSlots();
		}
		else if ( item >= rowCount )
			item = 0;
		
		// あたらしいカーソル位置
		cursorIndex[ menuDepth ] = item;
		// 選択中のアイテム を更新
		if ( itemList != null && cursorIndex[ menuDepth ] >= 0 )
			currentItem = (Widget)itemList.elements[ cursorIndex[ menuDepth ] ];

		return currentItem;				// 選択されたアイテム
	}
	
	// 前のアイテム を選択
	public final Widget prevItem()
	{
		// Moves the cursor up one row. At the top slot the page scrolls up while it is lowered,
		// else the cursor wraps to the last row, showing the last page if the list is longer than
		// a page. E.g. 8 rows and 6 slots: cursor 0 at offset 0 goes to offset 2, cursor 5, which
		// is row 7. Returns null with no slots or rows.
		int item;
		currentItem = null;
		
		if ( slotCount <= 0 )
			return currentItem;
		// 項目なし
		if ( rowCount <= 0 )
			return currentItem;

		// 前
		item = cursorIndex[ menuDepth ] - 1;
		if ( item < 0 ) {
			if ( pageOffset[ menuDepth ] > 0 ) {
				pageOffset[ menuDepth ]--;
				item = cursorIndex[ menuDepth ];
				// 槽口 を切替
				refreshSlots();
			}
			else if ( rowCount > slotCount ) {
				pageOffset[ menuDepth ] = rowCount - slotCount;
				item = slotCount - 1;
				// 槽口 を切替
				refreshSlots();
			}
			else
				item = rowCount - 1;
		}
		
		// あたらしいカーソル位置
		cursorIndex[ menuDepth ] = item;
		// 選択中のアイテム を更新
		if ( itemList != null && cursorIndex[ menuDepth ] >= 0 )
			currentItem = (Widget)itemList.elements[ cursorIndex[ menuDepth ] ];

		return currentItem;				// 選択されたアイテム
	}
	
	// 詳細テキスト を更新
	public final void updateIcons()
	{
		super.updateIcons();
		// At depth 1 the detail text is string 113 filled with the cost from getActionCost for the
		// row's shopItems index and the row's item name. An empty list shows string 167 instead.
		if ( rowCount > 0 ) {
			if ( detailText != null && menuDepth == 1 ) {
				PetsApp app = (PetsApp)GameApp.instance;
				int row = cursorIndex[ menuDepth ] + pageOffset[ menuDepth ];
				byte[] format = GameApp.getString( 113 );
				// {0}: cost, {1}: item name
				byte[][] rules;
				(rules = new byte[ 2 ][])[ 0 ] = GameApp.intToBytes( app.getActionCost( (int)rowTable[ row ][ 2 ] ) );
				rules[ 1 ] = GameApp.getString( (int)rowTable[ row ][ 0 ] );
				format = GameApp.formatString( format, rules, rules.length );
				detailText.setText( format, true );
			}
		}
		else if ( detailText != null )
			detailText.loadText( 167 );
	}
	
	public final void onUncovered()
	{
		// Repaints the slots, including the balance read from getMoney, before the superclass
		// handles the uncover.
		refreshSlots();
		super.onUncovered();
	}

	public final int onLoaded()
	{
		// 一覧 を構築
		refreshRows();
		return super.onLoaded();
	}

	public final boolean attach( Widget child )
	{
		int anchor;
		
		// Routes each child to its field by layoutId. The four slot ranges (base 1000, 1100, 1500
		// and 2000, six ids each) each fill one slot array and raise slotCount to the slot index
		// plus one: e.g. id 1503 makes slotCount at least 4. Every child, matched or not, still
		// goes to super.attach.
		anchor = child.layoutId;

		// 所持金
		if ( anchor == 3000 )
			balanceText = (TextWidget)child;
		else if ( anchor == 2102 )
			scrollUpArrow = child;
		else if ( anchor == 2103 )
			scrollDownArrow = child;
		else if ( anchor == 2500 )
			leftPanel = child;
		else if ( anchor == 2501 )
			detailText = (TextWidget)child;
		else if ( anchor == 4000 )
			background = child;
		else if ( anchor == 4001 )
			messageText = (TextWidget)child;
		else if ( anchor == 4002 ) {
			dialogFrame = (TextWidget)child;
			dialogFrame.showEdgeMarks = true;
			dialogFrame.visible = true;
		}
		else if ( anchor == 4101 )
			slot1Button = child;
		else if ( anchor == 4102 )
			buyButton = child;
		else if ( anchor == 4103 )
			decreaseButton = child;
		else if ( anchor == 4104 )
			cancelButton = child;
		else if ( anchor == 4105 )
			quantityText = (TextWidget)child;
		else if ( anchor == 4106 ) {
			purchaseFrame = (ShapeWidget)child;
			purchaseFrame.level = 0x31ce00;
		}
		else if ( anchor == 4107 )
			moneyText = (TextWidget)child;
		else if ( anchor == 4108 )
			costText = (TextWidget)child;
		else if ( anchor == 4109 )
			remainderText = (TextWidget)child;
		else if ( anchor == 4110 )
			confirmButton = child;
		else if ( anchor == 4111 )
			closeButton = child;
		else if ( anchor == 4201 )
			confirmPanel = child;
		else if ( anchor == 4202 ) {
			yesButton = (TextWidget)child;
			yesButton.showEdgeMarks = true;
		}
		else if ( anchor == 4203 ) {
			noButton = (TextWidget)child;
			noButton.showEdgeMarks = true;
		}
		else if ( 1000 <= anchor && anchor < 1000 + rowViews.length ) {
			// row sprite
			rowViews[ anchor - 1000 ] = (AnimatedSprite)child;
			// anchor is reused here to hold the slot index plus one.
			if 
				( ( anchor = ( anchor - 1000 ) + 1 ) > slotCount )
				slotCount = anchor;
		}
		else if ( 1100 <= anchor && anchor < 1100 + rowBoxes.length ) {
			// 枠
			rowBoxes[ anchor - 1100 ] = (ShapeWidget)child;
			rowBoxes[ anchor - 1100 ].kind = 6;
			rowBoxes[ anchor - 1100 ].level = 0x535d9b;
			if 
				( ( anchor = ( anchor - 1100 ) + 1 ) > slotCount )
				slotCount = anchor;
		}
		else if ( 1500 <= anchor && anchor < 1500 + rowLabels.length ) {
			// アイテム名
			rowLabels[ anchor - 1500 ] = (TextWidget)child;
			if 
				( ( anchor = ( anchor - 1500 ) + 1 ) > slotCount )
				slotCount = anchor;
		}
		else if ( 2000 <= anchor && anchor < 2000 + rowPrices.length ) {
			// 価格
			rowPrices[ anchor - 2000 ] = (TextWidget)child;
			if 
				( ( anchor = ( anchor - 2000 ) + 1 ) > slotCount )
				slotCount = anchor;
		}
		else if ( anchor == 5000 || anchor == 5001 || anchor == 5002 ) {
			((ShapeWidget)child).kind = 5;
		}

		return super.attach( child );
	}

	public final void handleKeys()
	{
		PetsApp app;
		int      selection;
		
		// pressedKeys is a bit mask. The code treats 0x90020 as ACT and 0x60000 as BACK; the
		// message mask 0xf0020 is their union, so either one closes a message.
		selection = (app = (PetsApp)GameApp.instance).pressedKeys;

		switch ( modeState ) {
		// ---- normal state ----
		default:
			// An unknown modeState is reset to 0 and falls through into normal menu handling.
			modeState = 0;
		case 0:
			break;
		// ---- message of messagebox ----
		case 1:
			if ( ( selection & 0xf0020 ) != 0 )
				setSlotsEnabled( false );
			return;
		// ---- purchase panel ----
		case 2:
			// Only one action runs per call, in the order increase, decrease, buy, close; the
			// bound checks keep quantity within 1 to maxQuantity.
			if ( ( selection & 0x1004 ) != 0 ) {
				// increase quantity
				if ( quantity < maxQuantity ) {
					quantity++;
					updateQuantity();
				}
			}
			else if ( ( selection & 0x2100 ) != 0 ) {
				// decrease quantity
				if ( quantity > 1 ) {
					quantity--;
					updateQuantity();
				}
			}
			else if ( ( selection & 0x90020 ) != 0 ) {
				// buy items
				setPurchaseEnabled( false );
				// Order matters: hiding the panel sets modeState to 0 and hides the shared
				// background, and beginConfirm then restores both with mode 3. The opposite order
				// would leave mode 0 with no background.
				beginConfirm();
			}
			else if ( ( selection & 0x60000 ) != 0 ) {
				// close panel
				setPurchaseEnabled( false );
			}
			return;
		// ---- confirmation messagebox ----
		case 3:
			if ( ( selection & 0xc050 ) != 0 ) {
				// update Choice of buttons
				confirmYes = !confirmYes;
				updateConfirmChoice();
			}
			else if ( ( selection & 0x90020 ) != 0 ) {
				// Yes charges applyActionCost once per unit, which leaves quantity at 0. On the
				// first purchase of an item with a goal in column 7, the result of completeGoal is
				// kept in itemUnlocked. The list is then rebuilt against the new state before the
				// window closes.
				if ( confirmYes ) {
					// purchase
					while ( quantity > 0 ) {
						// buy one
						app.applyActionCost( selectedEntry );
						// minus quantity
						--quantity;
					}
					// a first time?
					if ( !itemUnlocked && GameData.shopItems[ selectedEntry ][ 7 ] != 0 ) {
						int itemId = GameData.shopItems[ selectedEntry ][ 7 ];
						itemUnlocked = app.completeGoal( itemId );
					}
					// 一覧 を構築
					refreshRows();
				}
				// close panel
				setConfirmEnabled( false );
			}
			else if ( ( selection & 0x60000 ) != 0 ) {
				setConfirmEnabled( false );
			}
			return;
		}
		
		// [ ACT ]（決定）
		if ( ( selection & 0x90020 ) != 0 ) {
			// メニュー選択
			selectCurrent();
			return;
		}

		// [ BACK ]（キャンセル）
		if ( ( selection & 0x60000 ) != 0 ) {
			// BACK at depth 1 returns to the categories with their saved cursor; at depth 0 it
			// falls through to super.handleKeys.
			if ( menuDepth > 0 ) {
				--menuDepth;
				// 一覧 を構築
				refreshRows();
				return;
			}
		}

		super.handleKeys();
	}
	
	public final void toggleOption( int option )
	{
		PetsApp app = (PetsApp)GameApp.instance;

		// Option 1 adds 1000 money and repaints the slots so the balance shows the change. Every
		// option, handled here or not, is then passed to the superclass.
		switch ( option ) {
		case 1:
			app.addMoney( 1000 );
			refreshSlots();
			break;
		}
		
		super.toggleOption( option );
	}
}
