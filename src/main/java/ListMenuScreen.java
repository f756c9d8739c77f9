/**
 * Shows a vertical menu whose selectable children are kept in itemList, ordered by layoutId, with
 * a marker widget that follows the current item. attach collects items and special widgets as
 * children arrive. onLoaded then prunes items according to resourceId and app state. handleKeys
 * moves the selection, or passes the chosen item's tag through dispatchAction to a per-menu
 * handler that opens, queues or closes scenes. The marker is hidden while the scene is covered and
 * shown again on the next animate call.
 */
public class ListMenuScreen extends ResourceScene
{
  public Widget marker;

  private TextWidget iconLeft;

  private TextWidget iconRight;

  public ObjectList itemList;

  public Widget currentItem;

  public boolean attach(Widget child)
  {
    // The parent attach runs first and its result is returned unchanged. Children with a positive
    // tag are treated as menu items; the rest are only decorations or special widgets.
    boolean flag = super.attach(child);
    if (child.tag > 0) {
      insertItemSorted(child);
    }
    if (child.layoutId == 100) {
      this.marker = ((Widget)child);
    }
    // The selection is reset to the first item after every attach, so once loading ends it sits on
    // the lowest layoutId unless onLoaded picks another.
    if ((this.itemList != null) && (this.itemList.size > 0))
      this.currentItem = ((Widget)this.itemList.elements[0]);
    else {
      this.currentItem = null;
    }
    if (this.resourceId == 79) {
      if (child.layoutId == 200) {
        this.iconLeft = ((TextWidget)child);
      } else if (child.layoutId == 201) {
        this.iconRight = ((TextWidget)child);
      }
    }
    return flag;
  }

  public void handleKeys()
  {
    PetsApp app = (PetsApp)GameApp.instance;
    int i = app.pressedKeys;
    // The masks are tested in this order, so when bits from several groups are pressed together,
    // moving back wins over moving forward, and both win over select and back.
    if ((i & 0x1004) != 0) {
      prevItem();
      updateIcons();
    } else if ((i & 0x2100) != 0) {
      nextItem();
      updateIcons();
    } else if ((i & 0x90020) != 0) {
      // With nothing selected, select sends -1, which dispatchAction treats as closing this scene,
      // except in the menu with resourceId 72.
      if (this.currentItem != null)
        dispatchAction(this.currentItem.tag);
      else if (this.resourceId != 72)
        dispatchAction(-1);
      // Select and back consume the keys here, so only movement and unmatched keys reach the
      // parent handler.
      return;
    } else if ((i & 0x60000) != 0) {
      if (this.resourceId == 70) {
        app.askYesNo(37);
      } else {
        app.closeScene(this);
      }
      return;
    }
    super.handleKeys();
  }

  public int onLoaded()
  {
    // removeId is the tag of one item to drop. shiftLimit, when set, also moves plain decorations
    // whose layoutId lies above removeId and up to shiftLimit.
    int shiftLimit = -1; int removeId = -1;

    PetsApp app = (PetsApp)GameApp.instance;
    if (this.resourceId == 70)
    {
      if (!app.hasPet()) {
        removeId = 2;
      }
      app.startMusic();
    } else if (this.resourceId == 76)
    {
      if (!app.enabled) {
        removeId = 2;
        shiftLimit = 5;
      }
    }
    else if (this.resourceId == 79) {
      if ((app.getLanguage() == 0) && (this.rightKeyLabel != null)) {
        TextWidget label = (TextWidget)this.rightKeyLabel;
        label.loadText(5);
      }
      int j = this.itemList != null ? this.itemList.size : 0;
      for (int i4 = 0; i4 < j; i4++)
      {
        Widget element;
        // Preselects the item whose tag matches the stored language, overriding the first-item
        // default set by attach.
        if (((element = (Widget)this.itemList.elements[i4]) != null) && (element.tag == app.language))
        {
          this.currentItem = element;
          break;
        }
      }
    }

    if (removeId > -1)
    {
      Widget removed = null;
      int removedIndex = -1;
      int shift = 0;
      int k = 0; for (int m = this.itemList != null ? this.itemList.size : 0; (k < m) && (removed == null); k++) {
        Widget element;
        if (((element = (Widget)this.itemList.elements[k]) != null) && (element.tag == removeId)) {
          removed = element;
          removedIndex = k;
        }
      }
      if (removed != null)
      {
        removed.enabled = false;
        this.itemList.removeAt(removedIndex);
        Object previous;
        // shift is the vertical gap between the removed item and the item before it. For example,
        // if the previous item sits at posY 160 and the removed one at 200, shift is 40, and an
        // item at 240 moves up to 200, closing the gap.
        if ((previous = (Widget)this.itemList.elements[(removedIndex - 1)]) != null) {
          shift = removed.posY - ((Widget)previous).posY;
        }
        // move the following items up into the freed place
        for (k = removedIndex; k < this.itemList.size; k++) {
          Widget following;
          if ((following = (Widget)this.itemList.elements[k]) != null) {
            following.setPosition(following.posX, following.posY - shift);
          }
        }
        if (shiftLimit > -1) {
          for (k = 0; k < this.children.size; k++)
          {
            Widget childElement;
            if ((childElement = (Widget)this.children.elements[k]) != null)
            {
              // Tag 0 marks a non-item child. The one sharing the removed layoutId is hidden, and
              // those with a layoutId above removeId and up to shiftLimit move by the same shift.
              if ((childElement.layoutId == removeId) && (childElement.tag == 0)) {
                childElement.enabled = false;
              } else if ((childElement.layoutId > removeId) && (childElement.layoutId <= shiftLimit) && (childElement.tag == 0)) {
                childElement.setPosition(childElement.posX, childElement.posY - shift);
              }
            }
          }
        }
      }
    }
    if (PetsApp.appMode == 0) {
      int n = this.itemList != null ? this.itemList.size : 0;
      for (int k = 0; k < n; k++) {
        Widget element;
        if (((element = (Widget)this.itemList.elements[k]) != null) && (element.tag == 6))
        {
          element.enabled = false;
          // Only the first item tagged 6 is removed, and the loop stops at once because the later
          // indices have shifted.
          this.itemList.removeAt(k);
          break;
        }
      }
      for (int k = 0; k < this.children.size; k++) {
        Widget childElement;
        if (((childElement = (Widget)this.children.elements[k]) != null) && (childElement.layoutId == 6) && (childElement.tag == 0))
        {
          childElement.enabled = false;
        }
      }
    }
    // Places the marker on the final selection before the parent finishes loading.
    updateIcons();

    return super.onLoaded();
  }

  public final void onCovered()
  {
    super.onCovered();
    // Hides the marker while another scene is on top; animate enables it again.
    if (this.marker != null)
      this.marker.enabled = false;
  }

  public void animate(int delta)
  {
    if (this.marker != null)
      this.marker.enabled = true;
    super.animate(delta);
  }

  public void updateIcons() {
    Widget selected;
    if ((selected = this.currentItem) != null) {
      int x = selected.posX;
      int y = selected.posY;
      if (this.marker != null)
        this.marker.setPosition(x, y);
    }
    if (this.resourceId == 79) {
      int left = -1; int right = -1;
      // Each language tag from 1 to 5 maps to a pair of text ids; any other tag leaves both at -1.
      switch (selected.tag)
      {
      case 1:
        left = 348;
        right = 343;
        break;
      case 2:
        left = 349;
        right = 344;
        break;
      case 3:
        left = 350;
        right = 345;
        break;
      case 4:
        left = 351;
        right = 346;
        break;
      case 5:
        left = 352;
        right = 347;
      }

      if (this.iconLeft != null)
        this.iconLeft.loadText(left);
      if (this.iconRight != null)
        this.iconRight.loadText(right);
    }
  }

  public final void insertItemSorted(Widget insert) {
    if (this.itemList == null)
      this.itemList = new ObjectList();
    // Items are kept in ascending layoutId order. An item with an equal layoutId goes after the
    // existing ones, because the test is strictly greater.
    int i = this.itemList.size;
    for (int j = 0; j < i; j++)
    {
      if (((Widget)this.itemList.elements[j]).layoutId > insert.layoutId) {
        // add appends the item and grows size. arraycopy then shifts the tail right by one,
        // overwriting the appended slot, and insert is written at j. With layoutIds 1, 3, 5 and an
        // insert of 4, j is 2: after add the array holds 1, 3, 5, 4, the copy gives 1, 3, 5, 5,
        // and the write gives 1, 3, 4, 5.
        this.itemList.add(insert);
        System.arraycopy(this.itemList.elements, j, this.itemList.elements, j + 1, i - j);
        this.itemList.elements[j] = insert;
        return;
      }
    }
    this.itemList.add(insert);
  }

  public Widget nextItem() {
    if (this.itemList != null)
    {
      int i;
      if (this.itemList.size <= 0)
        return null;
      // Wraps to the first item after the last. With three items and the selection at index 2, i
      // becomes 3, which equals size, so it resets to 0.
      if ((i = this.itemList.indexOf(this.currentItem) + 1) == this.itemList.size) {
        i = 0;
      }
      this.currentItem = ((Widget)this.itemList.elements[i]);
    }
    return this.currentItem;
  }

  public Widget prevItem()
  {
    if (this.itemList != null)
    {
      int i;
      if (this.itemList.size <= 0)
        return null;
      // Wraps to the last item: from index 0, i becomes -1 and is replaced by size - 1.
      if ((i = this.itemList.indexOf(this.currentItem) - 1) <= -1) {
        i = this.itemList.size - 1;
      }
      this.currentItem = ((Widget)this.itemList.elements[i]);
    }
    return this.currentItem;
  }

  public void dispatchAction(int action)
  {
    GameApp app = GameApp.instance;
    Scene nextScene = null;
    // Only three menus have handlers; any other resourceId yields no next scene.
    switch (this.resourceId)
    {
    case 70:
      nextScene = mainMenuChoice(action);
      break;
    default:
      break;
    case 73:
      nextScene = helpMenuChoice(action);
      break;
    case 79:
      nextScene = chooseLanguage(action);
      break;
    }

    // Closing happens before queuing, so a -1 action both closes this menu and still queues
    // whatever the handler returned.
    if (action == -1) {
      app.closeScene(this);
    }
    if (nextScene != null)
      app.queueScene(nextScene);
  }

  public static Scene mainMenuChoice(int action)
  {
    PetsApp app = (PetsApp)GameApp.instance;
    ResourceScene screen = null;
    // Some choices act directly on the app and return null, so only cases 3, 4 and 5 give
    // dispatchAction a scene to queue.
    switch (action) {
    case 1:
      if (app.hasPet())
        app.askYesNo(362);
      else
        app.handleEvent(38, 362);
      break;
    case 2:
      app.handleEvent(0, 61);
      break;
    case 3:
      screen = new OptionsScreen(76);
      break;
    case 4:
      screen = new ListMenuScreen(73);
      break;
    case 5:
      screen = new TextPagerScreen(264, 11);
      break;
    case 6:
      // In appMode 2 the game is saved before the yes/no prompt is shown.
      if (PetsApp.appMode == 2) {
        app.saveGame();

        app.askYesNo(373);
      } else {
        app.initMoreGames();
      }
      break;
    }
    return screen;
  }

  public static Scene helpMenuChoice(int action)
  {
    ResourceScene screen = null;
    switch (action) {
    case 1:
      screen = new TextPagerScreen(262, 123);
      break;
    case 2:
      screen = new TextPagerScreen(263, 10);
      break;
    case 3:
      screen = new ListMenuScreen(72);
    }

    return screen;
  }

  public final Scene chooseLanguage(int action)
  {
    PetsApp app = (PetsApp)GameApp.instance;
    int i = app.getLanguage();
    app.setLanguage(action);
    // Game initialisation runs only when the language stored before this call was 0.
    if (i == 0) {
      app.initGame();
    }
    app.closeScene(this);
    // Returns null because this scene has already closed itself, which leaves dispatchAction
    // nothing to queue.
    return null;
  }

  public ListMenuScreen(int resourceID)
  {
    super(resourceID);
  }
}
