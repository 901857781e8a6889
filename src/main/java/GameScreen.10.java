import net.rim.device.api.system.SystemListener2;

public final class GameScreen extends BaseCanvas implements SystemListener2, GameConstants {
	static Sprite[] iconSprites = null;
	static short[][] layoutData = (short[][]) null;
	static int inputState;
	static int listMode = -1;
	static boolean purchaseMade = false;
	public static int pendingState;
	public static int[] savedSelections = new int[16];
	public static int[] listItems = new int[25];
	public static int selection;
	public static int listPosition;
	public static int itemCount;
	public static final int[] confirmOptions = {2067, 2066};
	public static int gameMode;
	/**
	 * Purchase flags have one byte per item table row. purchasedUpgrades is indexed
	 * [item][level][slot].
	 */
	static byte[] purchasedItems = new byte[GameScreen.itemTable.length];
	static byte[][][] purchasedUpgrades = new byte[4][5][GameScreen.itemTable.length];
	public static Sprite[] sprites;
	public static boolean needsRedraw;
	static boolean selectionLocked;
	static int teamValue;
	static int[][][] upgradeTable;
	static byte[][] equippedUpgrades;
	static byte[] upgradeLevels;
	static int selectedTeam;
	static int group;
	static int chosenEntry;
	static int selectedPosition;
	static int selectedRole;
	static long money;
	static long moneySpent;
	static int lastSlot;
	static int activeSlot;
	/**
	 * Screen size is read once when the class loads.
	 */
	static int screenWidth = DisplayInfo.width;
	static int screenHeight = DisplayInfo.height;
	static final int[] leftKeys = {3, 10};
	static final int[] rightKeys = {4, 12};
	static final int[] confirmKeys = {5, 11, 17};
	static final int[] startKeys = {5, 11};
	static final int[] backKeys = {19, 48};
	static final int[] portraitOffsetsX = {0, 0, 0, 0, 0, 0};
	static final int[] portraitOffsetsY = {30, 44, 85, 90, 57, 59};
	static byte[][] visitedFlags;
	static int slotCount = 6;
	public static boolean emptyRating = false;
	static int returnMode;
	static boolean detailsOpened;
	static int confirmType = -1;
	static int confirmTextId = -1;
	static int confirmDetailTextId;
	static int confirmItem = -1;
	static boolean confirmVariant = true;
	static boolean hideConfirmText = false;
	static boolean confirmAlt = false;
	static int detailIndex = -1;
	static int scrollOffset;
	static int scrollRemaining;
	static int scrollDistance;
	static int lastPosition;
	static boolean scrolling;
	static boolean scrollForward;
	static int shownTeam;
	static final int[] teamIds = {0, 1, 2, 3, 4, 5};
	public final int[] teamSpriteIds = {55, 56, 57, 58, 59, 60};
	public final int[] portraitSpriteIds = {61, 62, 63, 64, 66, 68};
	public final int[] teamColors = {1450049, 1932782, 14988443, 2443155, 1786960, 15792376};
	static int unlockNotice = -1;
	static int listScroll;

	public void drawConfirmFullscreen() {
		if (needsRedraw || BaseCanvas.fullRedraw) {
			BaseCanvas.setColor(8535);
			BaseCanvas.fillRect(0, 0, screenWidth, screenHeight);
			drawScreen(7);
			if (!hideConfirmText) {
				if (confirmAlt) {
					if (confirmVariant) {
						TextRenderer.drawText(confirmTextId, 7, 8, 0, 0);
					} else {
						TextRenderer.drawText(confirmTextId, 7, 9, 0, 0);
					}
				} else if (confirmVariant) {
					TextRenderer.drawText(confirmTextId, 7, 6, 0, 0);
				} else {
					TextRenderer.drawText(confirmTextId, 7, 7, 0, 0);
				}
			}
			switch (confirmType) {
				case 0:
				case 1:
				case 2:
				case 3:
					TextRenderer.drawText(confirmDetailTextId, 7, 5, 0, 0);
					break;
				case 6:
					drawUpgradeConfirm();
					break;
				default:
					break;
			}
			needsRedraw = false;
		}
	}

	public void resetConfirmSelection() {
		selection = 1;
	}

	/**
	 * Phase 0 enters, 1 updates, 2 draws, 3 exits and 5 pauses; phase 4 does nothing on this
	 * screen.
	 */
	public void confirmPhase(int phase) {
		if (phase == 0) {
			enterConfirm();
		}
		if (phase == 1) {
			updateConfirm();
		}
		if (phase == 2) {
			drawConfirm();
		}
		if (phase == 3) {
			exitConfirm();
		}
		if (phase == 5) {
			pauseConfirm();
		}
	}

	public void enterConfirm() {
		Layout.loadScreen(8);
		Layout.reset();
		hideConfirmText = false;
		confirmAlt = false;
		UiSupport.setCommands(7, confirmOptions);
		initMenu(7, 8, 12, 1, 0, 4);
		Game.setSoftKeys(2, -1, false);
		selection = 1;
		boolean visible = false;
		switch (confirmType) {
			case 5:
				// Type 5 starts on the first option; every other type starts on the second.
				selection = 0;
				confirmTextId = 2058;
				confirmVariant = true;
				confirmAlt = true;
				break;
			case 6:
				enterUpgradeConfirm();
				break;
			default:
				break;
		}
		Layout.setFlag(8, 3, 10, visible);
		needsRedraw = true;
		if (confirmAlt) {
			Layout.setFlag(8, 11, 12, true);
		} else {
			Layout.setFlag(8, 10, 12, true);
		}
	}

	public void exitConfirm() {
		// Resetting to -1 makes every confirm switch fall to its default branch, so the next
		// caller has to set confirmType before entering.
		confirmType = -1;
		confirmItem = -1;
	}

	public void updateConfirm() {
		Layout.tick();
		Layout.updateScreen(8);
		if (inputState == 1 && Game.isPressed(confirmKeys)) {
			// The top four bits of the list entry are ignored, so only the command id in the low
			// 28 bits decides. 2066 leaves the screen without charging anything; 2067 commits the
			// purchase.
			if ((listItems[selection] & 0xfffffff) == 2066) {
				switch (confirmType) {
					case 5:
						playSound(9);
						purchaseMade = true;
						Layout.changeState(22);
						break;
					case 6:
						playSound(9);
						applyUpgradeConfirm();
						Layout.changeState(19);
						break;
					default:
						break;
				}
			} else if ((listItems[selection] & 0xfffffff) == 2067) {
				switch (confirmType) {
					case 5:
						// buy the item and move its price from the balance to the spent total
						activeSlot = confirmItem;
						purchasedItems[confirmItem] = 1;
						// The price is column 8 of the item row. The balance and the spent total
						// move by the same amount, so their sum is unchanged by a purchase.
						money -= itemTable[confirmItem][8];
						moneySpent += itemTable[confirmItem][8];
						unlockNotice = 2;
						// The purchase is saved before the state change, so it is already
						// persisted when the next screen starts.
						Game.save();
						purchaseMade = true;
						Layout.changeState(18);
						UiSupport.vibrate(1, 1000);
						playSound(19);
						break;
					case 6:
						{
							// buy the next upgrade level for the active slot
							int item = confirmItem;
							// upgradeLevels holds a 1-based level, so level 3 reads row 2 of the
							// upgrade table, and its price is column 2 of that row.
							// purchasedUpgrades is sized [4][5][...], which bounds item below 4
							// and level below 5.
							int level = upgradeLevels[item] - 1;
							int price = upgradeTable[item][level][2];
							purchasedUpgrades[item][level][activeSlot] = 1;
							money -= price;
							moneySpent += price;
							// The equipped entry stores the 1-based level, not the row index used
							// above.
							equippedUpgrades[activeSlot][item] = upgradeLevels[item];
							Game.save();
							Layout.changeState(19);
							applyUpgradeConfirm();
							UiSupport.vibrate(1, 1000);
							playSound(19);
							break;
						}
					default:
						break;
				}
			}
		}
	}

	public void drawConfirm() {
		if (needsRedraw || BaseCanvas.fullRedraw) {
			drawScreen(8);
			if (!hideConfirmText) {
				if (confirmAlt) {
					if (confirmVariant) {
						TextRenderer.drawText(confirmTextId, 8, 7, 0, 0);
					} else {
						TextRenderer.drawText(confirmTextId, 8, 8, 0, 0);
					}
				} else if (confirmVariant) {
					TextRenderer.drawText(confirmTextId, 8, 5, 0, 0);
				} else {
					TextRenderer.drawText(confirmTextId, 8, 6, 0, 0);
				}
			}
			switch (confirmType) {
				case 6:
					drawUpgradeConfirm();
					break;
				default:
					break;
			}
			needsRedraw = false;
		}
	}

	public void pauseConfirm() {}

	public void pressKeyPhase(int phase) {
		if (phase == 0) {
			enterPressKey();
		}
		if (phase == 3) {
			exitPressKey();
		}
		if (phase == 1) {
			updatePressKey();
		}
		if (phase == 2) {
			drawPressKey();
		}
		if (phase == 4) {
			idlePressKey();
		}
		if (phase == 5) {
			pausePressKey();
		}
	}

	void enterPressKey() {
		Layout.loadScreen(44);
		Game.setSoftKeys(-1, -1, false);
		Layout.reset();
	}

	public void exitPressKey() {}

	public void updatePressKey() {
		Layout.tick();
		Layout.handleTouch(44, BaseCanvas.pointer);
		if (inputState == 1 && Game.isPressed(startKeys)) {
			playSound(10);
			Layout.changeState(8);
		}
		// Forces a redraw on every update so the blinking prompt keeps changing.
		needsRedraw = true;
	}

	public void drawPressKey() {
		if (needsRedraw || BaseCanvas.fullRedraw) {
			drawScreen(44);
			drawTextId(2357, 44, 6, 0, 0);
			TextRenderer.drawText(2358, 44, 7, 0, 0);
			// blinking prompt
			if ((System.currentTimeMillis() & 0x200L) != 0L) {
				drawTextId(1103, 44, 9, 0, 0);
			}
		}
	}

	public void idlePressKey() {}

	public void pausePressKey() {}

	public void teamInfoPhase(int phase) {
		if (phase == 0) {
			enterTeamInfo();
		}
		if (phase == 1) {
			updateTeamInfo();
		}
		if (phase == 2) {
			drawTeamInfoFrame();
		}
		if (phase == 3) {
			exitTeamInfo();
		}
		if (phase == 5) {
			pauseTeamInfo();
		}
	}

	public void enterTeamInfo() {
		Layout.reset();
		UiSupport.resetTouch();
		Layout.loadScreen(25);
		setupListView(12, 6, 1, false);
		Layout.bindList(12, 25, 61, 63, 68);
		Game.setSoftKeys(2, 1, false);
		detailIndex = -1;
		scrollDistance = Layout.getValue(25, 60, 5) / 1;
		int team = Roster.getTeam(group, selection);
		// All five star markers are cleared first so the previous entry's stars don't stay
		// visible.
		for (int i = 13; i <= 17; i++) {
			Layout.setFlag(25, i, 10, false);
		}
		int stars = Roster.countStars(Roster.getStarMask(group, selection));
		if (stars == 0) {
			emptyRating = true;
		} else {
			emptyRating = false;
		}
		for (int i = 0; i < stars; i++) {
			Layout.setFlag(25, 13 + i, 10, true);
		}
		for (int i = 0; i < 2; i++) {
			boolean bonus = Roster.hasBonus(group, selection, i);
			// Status 2 entries show no bonus markers, hide their name, show the unlock cost and
			// cannot be opened.
			if (Roster.getStatus(group, selection) != 2) {
				Layout.setFlag(25, 11 + i, 10, true);
				if (bonus) {
					Layout.setFlag(25, 16 + i, 10, true);
					stars++;
				}
			} else {
				Layout.setFlag(25, 11 + i, 10, false);
			}
		}
		short teamIcon = Layout.getValue(25, 18 + team, 6);
		Layout.setValue(25, 95, 6, Layout.getValue(25, 87 + Roster.getRole(group, selection), 6));
		Layout.setFlag(25, 95, 10, true);
		Layout.setValue(25, 94, 6, teamIcon);
	}

	public void exitTeamInfo() {
		// savedSelections slot 12 keeps the team info selection; slots 9, 10 and 11 keep the
		// active slot, the group and the team select position.
		savedSelections[12] = selection;
	}

	public void updateTeamInfo() {
		Layout.tick();
		UiSupport.handleTouch(BaseCanvas.pointer);
		UiSupport.updateScroll();
		Layout.updateScreen(25);
		updateTeamInfoSoftKeys();
		if (inputState == 1) {
			// Confirm is ignored while a slide is still running (scrollRemaining not 0).
			if (Game.isPressed(confirmKeys) && Roster.getStatus(group, selection) != 2 && scrollRemaining == 0) {
				playSound(10);
				chosenEntry = selection;
				savedSelections[9] = activeSlot;
				detailsOpened = true;
				pendingState = 22;
				returnMode = gameMode;
				Layout.changeState(22);
			} else if (Game.isPressed(confirmKeys) && Roster.getStatus(group, selection) == 2 && scrollRemaining == 0) {
				playSound(29);
			} else if (Game.isPressed(backKeys)) {
				savedSelections[10] = group;
				Layout.changeState(21);
			} else if (Roster.getStatus(group, selection) != 2 && (Game.isPressed(leftKeys) || Game.isPressed(rightKeys)) && lastPosition != listPosition) {
				// start sliding the page towards the new position
				scrollRemaining += scrollDistance;
				if (listPosition > lastPosition) {
					scrollForward = false;
				} else {
					scrollForward = true;
				}
				lastPosition = listPosition;
				scrolling = true;
			}
			if (Game.isPressed(confirmKeys) && Roster.getStatus(group, selection) == 2 && scrollRemaining == 0) {
				playAlert(29, true);
			}
		}
		stepScroll();
	}

	public void refreshTeamInfo() {
		shownTeam = Roster.getTeam(group, selection);
		for (int i = 13; i <= 17; i++) {
			Layout.setFlag(25, i, 10, false);
		}
		int stars = Roster.countStars(Roster.getStarMask(group, selection));
		if (stars == 0) {
			emptyRating = true;
		} else {
			emptyRating = false;
		}
		for (int i = 0; i < stars; i++) {
			Layout.setFlag(25, 13 + i, 10, true);
		}
		for (int i = 0; i < 2; i++) {
			boolean bonus = Roster.hasBonus(group, selection, i);
			if (Roster.getStatus(group, selection) != 2) {
				Layout.setFlag(25, 5 + i, 10, true);
				Layout.setFlag(25, 11 + i, 10, true);
				if (bonus) {
					Layout.setFlag(25, 16 + i, 10, true);
					stars++;
				}
			} else {
				Layout.setFlag(25, 5 + i, 10, false);
				Layout.setFlag(25, 11 + i, 10, false);
			}
		}
		Layout.setFlag(25, 73, 10, false);
		Layout.setFlag(25, 74, 10, false);
		Layout.setFlag(25, 7, 10, false);
		Layout.setFlag(25, 95, 10, false);
		for (int i = 0; i < slotCount; i++) {
			Layout.setFlag(25, 81 + i, 12, false);
			int role = Roster.getRole(group, i);
			int color = TextRenderer.baseColor(role);
			int frame = TextRenderer.baseFrame(role);
			// The selected row uses the highlight colour and frame for its role; all other rows
			// use the base ones.
			if (i == selection) {
				color = TextRenderer.highlightColor(role);
				frame = TextRenderer.highlightFrame(role);
			}
			int offset = 0;
			Layout.setFlag(25, 75 + i, 10, false);
			Layout.setFlag(25, 48 + i, 10, false);
			Layout.setFlag(25, 54 + i, 10, false);
			Layout.setValue(25, 42 + i, 8, Layout.getValue(25, 35 + role, 8));
			// Each element is switched on only around its own draw call and switched off again, so
			// it stays hidden for the rest of the screen drawing.
			Layout.setFlag(25, 42 + i, 10, true);
			drawElement(25, 42 + i, scrollOffset, 0);
			Layout.setFlag(25, 42 + i, 10, false);
			switch (Roster.getStatus(group, i)) {
				case 0:
					Layout.setFlag(25, 81 + i, 12, true);
					Layout.offsetElement(25, 81 + i, scrollOffset, 0);
					Layout.setFlag(25, 81 + i, 12, false);
					if (i == selection) {
						offset = 0;
					}
					break;
				case 1:
					if (i == selection) {
						offset = 0;
					}
					break;
				case 2:
					offset = 0;
					if (i == selection) {
						Layout.setFlag(25, 73, 10, true);
						drawElement(25, 73, 0, 0);
						Layout.setFlag(25, 73, 10, false);
						Layout.setFlag(25, 7, 10, true);
						drawElement(25, 7, 0, 0);
						Layout.setFlag(25, 7, 10, false);
						Layout.setFlag(25, 74, 10, true);
						drawElement(25, 74, 0, 0);
						Layout.setFlag(25, 74, 10, false);
					}
					Layout.setFlag(25, 42 + i, 10, false);
					Layout.setFlag(25, 48 + i, 10, true);
					drawElement(25, 48 + i, scrollOffset, 0);
					Layout.setFlag(25, 48 + i, 10, false);
					Layout.setFlag(25, 75 + i, 10, true);
					drawElement(25, 75 + i, scrollOffset, 0);
					Layout.setFlag(25, 75 + i, 10, false);
					break;
				default:
					if (i == selection) {
						offset = 0;
					}
					break;
			}
			// layoutData row 0 is the list header node, so entry i lives in row i + 1.
			int row = i + 1;
			layoutData[row][5] = (short) frame;
			layoutData[row][10] = (short) offset;
			layoutData[row][7] = (short) color;
			layoutData[row][8] = (short) color;
			layoutData[row][9] = (short) color;
			layoutData[row][19] = (short) color;
			if (i == selection) {
				Layout.setFlag(25, 54 + i, 10, true);
				drawElement(25, 54 + i, scrollOffset, 0);
				Layout.setFlag(25, 54 + i, 10, false);
			}
		}
		drawList(listItems, listMode, selection, scrollOffset, 0);
		if (Roster.countOwned(group) > 0) {
			Layout.setFlag(25, 33, 10, true);
		} else {
			Layout.setFlag(25, 33, 10, false);
		}
		Layout.setValue(25, 94, 6, Layout.getValue(25, 18 + Roster.getTeam(group, selection), 6));
		Layout.setValue(25, 95, 6, Layout.getValue(25, 87 + Roster.getRole(group, selection), 6));
		Layout.setFlag(25, 95, 10, true);
		if (Roster.getStatus(group, selection) == 2) {
			Layout.setFlag(25, 69, 10, true);
			Layout.setFlag(25, 70, 10, false);
		} else {
			Layout.setFlag(25, 69, 10, false);
			Layout.setFlag(25, 70, 10, true);
			Layout.setValue(25, 70, 8, Layout.getValue(25, 35 + Roster.getRole(group, selection), 8));
		}
		Layout.setFlag(25, 72, 10, true);
		Layout.setFlag(25, 71, 10, true);
		// hide the arrow at either end of the list
		if (selection == 0) {
			Layout.setFlag(25, 72, 10, false);
		} else if (selection == itemCount - 1) {
			Layout.setFlag(25, 71, 10, false);
		}
	}

	void updateTeamInfoSoftKeys() {
		if (Roster.getStatus(group, selection) == 2) {
			Game.setSoftKeys(-1, 1, false);
		} else {
			Game.setSoftKeys(2, 1, false);
		}
	}

	/**
	 * The background is redrawn offscreen every frame. The foreground is redrawn only when it is
	 * marked dirty or a full redraw is requested.
	 */
	public void drawTeamInfoFrame() {
		beginOffscreen();
		drawTeamInfoBackground();
		endOffscreen();
		if (needsRedraw || BaseCanvas.fullRedraw) {
			drawTeamInfo(selection);
			needsRedraw = false;
		}
	}

	void drawTeamInfo(int index) {
		drawScreen(25);
		refreshTeamInfo();
		setHeader(BaseCanvas.getText(2590));
		drawCaption(Roster.getGroupNameId(group), 25, 24);
		Roster.prepare();
		drawStringAt(BaseCanvas.getText(1211 + Roster.getRole(group, selection)), 25, 26, 0, 0);
		drawCommandBar(25, 32);
		int status = Roster.getStatus(group, index);
		int team = Roster.getTeam(group, index);
		Roster.getPosition(group, index);
		drawTextId(Roster.getStatus(group, selection) == 2 ? 2337 : Roster.getNameId(group, selection), 25, 25, 0, 0);
		if (status != 2) {
			for (int i = 0; i < 2; i++) {
				drawValueText(Roster.getSkillText(group, selection, i), 25, 27 + i, 0, 0);
			}
		} else {
			// The "%s0" token in the text is replaced with the entry's unlock cost.
			Layout.setText(UiSupport.replace(BaseCanvas.getText(2370), "%s0", "" + Roster.getUnlockCost(group, index)), 25, 29);
		}
		TextRenderer.drawText(TextRenderer.teamNameId(team), 25, 31, 0, 0);
		Layout.refreshElement(25, 33);
		int owned = Roster.countOwned(group);
		// The owned/total count is drawn only when something is owned, matching element 33 being
		// shown.
		if (owned > 0) {
			int total = Roster.totalCount();
			drawValueText(owned + "/" + total, 25, 30, 0, 0);
		}
	}

	/**
	 * Returns the highest slot with progress, plus one more if the slot after it is unlocked. For
	 * example, progress in slots 0 and 1 with slot 2 unlocked returns 2. It returns -1 only when
	 * no slot has progress and slot 0 is locked.
	 */
	int findLastSlot(int groupIndex) {
		int last = -1;
		for (int i = 0; i < slotCount; i++) {
			if (Roster.getProgress(groupIndex, i) > 0) {
				last = i;
			}
		}
		if (last + 1 < slotCount && Roster.isUnlocked(groupIndex, last + 1)) {
			last++;
		}
		return last;
	}

	void selectEntry(int groupIndex, int index) {
		selectedTeam = Roster.getTeam(groupIndex, index);
		selectedPosition = Roster.getPosition(groupIndex, index);
		selectedRole = Roster.getRole(groupIndex, index);
		teamValue = Roster.getStatValue(selectedTeam, selectedPosition);
		// The visited flag is only ever set, never cleared here.
		if (visitedFlags[groupIndex][index] == 0) {
			visitedFlags[groupIndex][index] = 1;
		}
		lastSlot = activeSlot;
	}

	/**
	 * Eases scrollOffset towards its target by a shrinking step each update. When the eased step
	 * comes out as 0, whatever remains is applied at once and scrolling stops. So the total
	 * movement always equals the sum added to scrollRemaining, and repeated presses during a slide
	 * add up.
	 */
	void stepScroll() {
		if (scrolling) {
			int step = easeStep(0, scrollRemaining, GameConstants.SCROLL_STEP);
			scrollRemaining -= step;
			if (step == 0) {
				step += scrollRemaining;
				scrollRemaining = 0;
				scrolling = false;
			}
			if (scrollForward) {
				scrollOffset += step;
			} else {
				scrollOffset -= step;
			}
		}
	}

	public void drawTeamInfoBackground() {
		short left = Layout.getValue(26, 3, 2);
		short top = Layout.getValue(26, 3, 3);
		short width = Layout.getValue(26, 3, 5);
		short height = Layout.getValue(26, 3, 6);
		BaseCanvas.setClip(left, top, width, height);
		BaseCanvas.setColor(teamColors[shownTeam]);
		Game.fillBox(left, top, width, height);
		sprites[teamSpriteIds[shownTeam]].draw(BaseCanvas.graphics, 1, 0, 0, 0);
		// Team 1 draws its portrait with frame 1; every other team uses frame 0.
		if (shownTeam == 1) {
			sprites[portraitSpriteIds[shownTeam]].draw(BaseCanvas.graphics, 1, portraitOffsetsX[shownTeam], portraitOffsetsY[shownTeam], 0);
		} else {
			sprites[portraitSpriteIds[shownTeam]].draw(BaseCanvas.graphics, 0, portraitOffsetsX[shownTeam], portraitOffsetsY[shownTeam], 0);
		}
		iconSprites[5].draw(BaseCanvas.graphics, 2, 0, 0, 0);
		// Restores the full-screen clip so later drawing isn't cut to the panel.
		BaseCanvas.setClip(0, 0, DisplayInfo.width, DisplayInfo.height);
	}

	public void teamSelectPhase(int phase) {
		if (phase == 0) {
			enterTeamSelect();
		}
		if (phase == 3) {
			exitTeamSelect();
		}
		if (phase == 1) {
			updateTeamSelect();
		}
		if (phase == 2) {
			drawTeamSelect();
		}
		if (phase == 4) {
			idleTeamSelect();
		}
		if (phase == 5) {
			pauseTeamSelect();
		}
	}

	/**
	 * Shifts rows up so the selection lands on the second visible row, clamped so the last page
	 * doesn't scroll past the end. Row height is the gap between rows 1 and 2, so at least two
	 * rows with even spacing are assumed. With itemCount 6: selection 3 gives 2 rows; selection 4
	 * or 5 gives 3 rows; selection 0 or 1 gives no shift. The shift is subtracted from the current
	 * y values, so calling this twice after one layout load shifts the rows twice.
	 */
	public void initTeamListScroll() {
		short firstY = layoutData[1][2];
		int rowHeight = layoutData[2][2] - firstY;
		int first = 1;
		int last = itemCount - 1 - 1;
		if (selection > first) {
			int rowsAbove = selection - 1;
			if (selection >= last) {
				rowsAbove = last - first;
			}
			listScroll = rowsAbove * rowHeight;
			for (int i = 0; i < itemCount; i++) {
				int row = i + 1;
				short y = layoutData[row][2];
				layoutData[row][2] = (short) (y - listScroll);
			}
		}
	}

	/**
	 * The target listScroll moves one row height per selection change. The rows then move only an
	 * eased step towards it per call, so the list slides over several updates instead of jumping.
	 */
	public void updateTeamListScroll(int previous, int current) {
		short firstY = layoutData[1][2];
		int rowHeight = layoutData[2][2] - firstY;
		int first = 1;
		int last = itemCount - 1;
		if (current > previous) {
			if (previous < last && current > first) {
				listScroll += rowHeight;
			}
		} else if (current < previous && current < last && previous > first) {
			listScroll -= rowHeight;
		}
		int currentOffset = Layout.getInt(26, 8, 2) - firstY;
		int step = easeStep(0, listScroll - currentOffset, GameConstants.SCROLL_STEP);
		for (int i = 0; i <= itemCount; i++) {
			int row = i;
			short y = layoutData[row][2];
			layoutData[row][2] = (short) (y - step);
		}
	}

	void enterTeamSelect() {
		beginOffscreen();
		prepareTeamSelectBackground();
		endOffscreen();
		selectionLocked = false;
		Game.setSoftKeys(2, 1, false);
		Layout.loadScreen(26);
		setupListView(11, 6, 3, false);
		Layout.bindList(11, 26, 6, 8, 13);
		selection = 0;
		// start on the first team that is not locked
		if (Game.isLocked(teamIds[selection])) {
			for (int i = 0; i < teamIds.length; i++) {
				if (!Game.isLocked(teamIds[i])) {
					selection = i;
					break;
				}
			}
		}
		listScroll = 0;
		initTeamListScroll();
		detailsOpened = false;
	}

	public void exitTeamSelect() {
		savedSelections[11] = selection;
	}

	public void updateTeamSelect() {
		Layout.tick();
		int previous = selection;
		Layout.updateScreen(26);
		// Selection is read before updateScreen so the scroll can compare the value before and
		// after that call.
		updateTeamListScroll(previous, selection);
		UiSupport.handleTouch(BaseCanvas.pointer);
		updateTeamSelectSoftKeys();
		if (inputState == 1) {
			if (Game.isPressed(confirmKeys)) {
				playSound(10);
				int team = teamIds[selection];
				// Confirm on a locked team still plays the sound but does not leave the screen.
				if (!Game.isLocked(team)) {
					selectedTeam = team;
					Layout.changeState(14);
				}
			} else if (Game.isPressed(backKeys)) {
				Layout.changeState(5);
			}
		}
		Layout.setFlag(26, 16, 12, true);
		Layout.setFlag(26, 17, 12, true);
		if (selection == 0) {
			Layout.setFlag(26, 16, 12, false);
		} else if (selection == itemCount - 1) {
			Layout.setFlag(26, 17, 12, false);
		}
	}

	void updateTeamSelectSoftKeys() {
		if (Game.isLocked(teamIds[selection])) {
			Game.setSoftKeys(-1, 1, false);
		} else {
			Game.setSoftKeys(2, 1, false);
		}
	}

	public void drawTeamSelect() {
		beginOffscreen();
		drawTeamSelectBackground();
		endOffscreen();
		if (needsRedraw || BaseCanvas.fullRedraw) {
			drawScreen(26);
			// The header node is kept out of the clipped list draw and drawn afterwards on its
			// own, outside the clip.
			layoutData[0][12] = 0;
			UiSupport.pushClip();
			UiSupport.clipTo(26, 14);
			drawList(listItems, listMode, selection, 0, 0);
			UiSupport.popClip();
			layoutData[0][12] = 1;
			drawNode(26, layoutData[0], 0, 0);
			drawCaption(2257, 3, 0);
			drawValueText(Game.formatMoney(money), 3, 1, 0, 0);
			int team = teamIds[selection];
			int nameId;
			if (!Game.isLocked(team)) {
				nameId = TextRenderer.nameId(team);
			} else {
				nameId = 2337;
			}
			drawCaption(nameId, 26, 15);
			drawCommandBar(26, 4);
			needsRedraw = false;
		}
	}

	public void idleTeamSelect() {}

	public void pauseTeamSelect() {
		Game.onInterrupt();
	}

	public void drawTeamSelectBackground() {
		short left = Layout.getValue(26, 3, 2);
		short top = Layout.getValue(26, 3, 3);
		short width = Layout.getValue(26, 3, 5);
		short height = Layout.getValue(26, 3, 6);
		BaseCanvas.setClip(left, top, width, height);
		// Indexes teamColors and the portrait tables by list position. This works because teamIds
		// maps 0..5 to themselves, and it needs selection below 6.
		BaseCanvas.setColor(teamColors[selection]);
		Game.fillBox(left, top, width, height);
		if (selection == 1) {
			sprites[portraitSpriteIds[selection]].draw(BaseCanvas.graphics, 1, portraitOffsetsX[selection], portraitOffsetsY[selection], 0);
		} else {
			sprites[portraitSpriteIds[selection]].draw(BaseCanvas.graphics, 0, portraitOffsetsX[selection], portraitOffsetsY[selection], 0);
		}
		iconSprites[5].draw(BaseCanvas.graphics, 2, 0, 0, 0);
		BaseCanvas.setClip(0, 0, DisplayInfo.width, DisplayInfo.height);
	}

	public void rosterPhase(int phase) {
		if (phase == 0) {
			enterRoster();
		}
		if (phase == 3) {
			exitRoster();
		}
		if (phase == 1) {
			updateRoster();
		}
		if (phase == 2) {
			drawRoster();
		}
		if (phase == 4) {
			idleRoster();
		}
		if (phase == 5) {
			pauseRoster();
		}
	}

	public void initRosterScroll() {
		short firstY = layoutData[1][2];
		int rowHeight = layoutData[2][2] - firstY;
		int first = 1;
		int last = itemCount - 1 - 1;
		if (selection > first) {
			int rowsAbove = selection - 1;
			if (selection >= last) {
				rowsAbove = last - first;
			}
			listScroll = rowsAbove * rowHeight;
			for (int i = 0; i < itemCount; i++) {
				int row = i + 1;
				short y = layoutData[row][2];
				layoutData[row][2] = (short) (y - listScroll);
			}
		}
	}
}
