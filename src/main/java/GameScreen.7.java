import net.rim.device.api.system.SystemListener2;

// The rest of piece 7's updateCamera (state 30): its own camera (pitch, sky scroll, clouds, horizon)
// and effect steps, and the physics step that held the player still. Out of the build: the built
// race holds the player by speed, ranks the cars in updateMarkers and follows the player with
// syncScroll, the camera of state 28.
public final class GameScreen extends MathUtil implements SystemListener2, GameListener
{
	public void updateCamera(int delta)
	{
		player.acceleration = 0;
		player.state = 0;
		player.spin = 0;
		player.updatePhysics();
		s_drawDistance = s_defaultDrawDistance;
		int height = player.jumpHeight;
		if (player.jumpHeight > 0)
		{
			// Subtracting the jump height clamped to 0..204 leaves max(0, jump - 204). A 300 jump
			// lifts the camera by 96; a 150 jump does not lift it at all.
			height -= player.jumpHeight < 0 ? 0 : player.jumpHeight > 204 ? 204 : player.jumpHeight;
			if (height < 0)
			{
				height = 0;
			}
		}
		s_cameraHeight = interpolate(s_cameraHeight, height, GameListener.CAMERA_SPEED);
		int previousSegment = resumeTick;
		resumeTick = player.segment;
		// Segments are 1024 units long and the camera trails the player by distance plus pull plus
		// offset. With the player at 200 and a 400 trail, -200 wraps to 824 in the previous
		// segment. Only one segment is stepped back, so the trail must be at most 1024.
		scrollPosLo = player.segmentPos - (baseOffset + s_cameraPull + s_cameraOffset);
		if (scrollPosLo < 0)
		{
			// the camera sits in the segment behind the player
			scrollPosLo += 1024;
			resumeTick--;
			if (resumeTick < 0)
			{
				// Behind segment 0 the camera wraps to the last segment of the loop.
				resumeTick += wrapWidth;
			}
			s_cameraCurve = (-(s_segmentCurves[player.segment] * player.segmentPos) >> 10) + s_curveBase;
			lineY = player.lateral;
			lineY -= MathUtil.fromFixed(MathUtil.sin(s_cameraCurve) << 10);
			lineY -= MathUtil.fromFixed(MathUtil.sin(s_cameraCurve + s_segmentCurves[player.segment]) * player.segmentPos);
		}
		else
		{
			s_cameraCurve = (s_segmentCurves[player.segment] * (1024 - player.segmentPos) >> 10) + s_curveBase;
			lineY = player.lateral - MathUtil.fromFixed(MathUtil.sin(s_cameraCurve) * player.segmentPos);
		}
		// Pitch follows the segment slope only while the car is on the ground.
		if (player.jumpHeight == 0)
		{
			s_cameraPitch = GameLogic.interpolate(s_cameraPitch, s_segmentSlopes[player.segment], delta * 3);
		}
		World.setZone(GameLogic.lookupZone(player.lane, player.segment, 3));
		int curve = s_horizonBase + (s_segmentCurves[player.segment] * player.segmentPos >> 10) - (s_curveBase << 1);
		// Scenery 62 keeps the sky fixed; otherwise the sky scrolls with the curve angle modulo
		// 360.
		if (s_sceneryId == 62)
		{
			s_skyScroll = 0;
		}
		else
		{
			s_skyScroll = MathUtil.fromFixed(MathUtil.toDegrees(curve) % 360 * s_skyScrollScale);
		}
		int offsetX = 0;
		int offsetY = 0;
		MathUtil.normalizeAngle(s_horizonShift);
		int halfAngle = MathUtil.toDegrees(s_horizonAngle) >> 1;
		s_horizonY = GameLogic.interpolate(s_horizonY, s_horizonTarget - s_horizonShift + (s_segmentSlopes[player.segment] << 1), frameDelta << 2);
		// The horizon never rises above limit 7 minus the shift.
		if (s_horizonY < s_horizonLimits[7] - s_horizonShift)
		{
			s_horizonY = s_horizonLimits[7] - s_horizonShift;
		}
		s_cloudOffset = MathUtil.fromFixed(MathUtil.mulFixed(curve << 1, s_cloudSpeed));
		// keep the cloud offset within one cloud width
		if (s_cloudOffset > 0)
		{
			// Leaves the offset in [-cloudWidth, 0]. With a width of 256, 300 becomes -212 and
			// -600 becomes -88. cloudWidth must be positive or these loops never end.
			while (s_cloudOffset > 0)
			{
				s_cloudOffset -= s_cloudWidth;
			}
		}
		else if (s_cloudOffset < -s_cloudWidth)
		{
			while (s_cloudOffset < -s_cloudWidth)
			{
				s_cloudOffset += s_cloudWidth;
			}
		}
		s_groundOffset = s_horizonY + s_horizonShift - s_groundHeight - s_groundBase;
		// With the ground locked, the ground offset is capped at 0.
		if (s_groundLock != 0 && s_groundOffset > 0)
		{
			s_groundOffset = 0;
		}
		Game.updateSparks();
		Game.updateDebris();
		updateCarEffects(delta);
		World.updateObjects();
		World.updateLayer(0);
		Game.refreshSkids();
		Game.updateSkids();
		World.updateTriggers();
	}

	// Uncalled repeats of built code: the race reset (state 15's restart, then
	// RaceLogic.setupRaceByMode) and the frame timing (updateFrameTiming in update).
	static void resetRaceState()
	{
		maxLaps = 0;
		abLoaded = false;
		abOffsetX = 0;
		abOffsetY = 0;
		abEnabled = false;
		bonusC = 0;
		bonusB = 0;
		bonusA = 0;
		s_bonusShown = false;
		player.bonusTime = 0;
		player.bonusCount = 0;
		Game.resetPickups();
		GameLogic.resetMessages();
		if (bossActor != null)
		{
			bossActor.active = false;
		}
		s_resetPending = false;
		s_bonusCount = 0;
		World.resetObjects();
		World.resetTraffic();
		World.resetHazards();
		World.resetBonuses();
		GameLogic.resetCheckpoints();
		Game.resetSmoke();
		Game.refreshSkids();
		World.resetTriggers();
	}

	void updateFrameTime()
	{
		updateFrameTiming();
		frameDelta = scaleTime(MathUtil.frameDelta);
	}

}
