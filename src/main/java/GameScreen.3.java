import net.rim.device.api.system.SystemListener2;

public final class GameScreen extends MathUtil implements SystemListener2, GameListener
{
  static short[][][] pages=(short[][][])null;
  static short[][][] commandTable=(short[][][])null;
  static Sprite[] buttonSprites=null;
  static short[][] cellData=(short[][])null;
  static int gameState=0;
  static int flashLevel=0;
  static int flashColor=0;
  static boolean logEnabled=true;
  static long availPoints=0L;
  static int[][] defaultTable=new int[0][];
  static int[][] table7=new int[0][];
  static int[][] emptyRows=new int[0][];
  static int[][] emptyTable=new int[0][];
  public static String assetPath="/12";

  /** Returns a command record of type 109 for the given source record. */
  static short[] makeCommandRecord109(int destX, int destY, int width, int height, short[] src)
  {
    int hdr=StageManager.headerSize();
    int recSize=StageManager.recordSize(109);
    // The record must hold at least 23 entries, and src at least 12, or the writes below overrun.
    short[] r=new short[hdr+recSize];
    int p=0;
    r[p++]=109;               // type
    r[p++]=(short)destX;
    r[p++]=(short)width;
    r[p++]=(short)height;
    r[p++]=(short)recSize;
    r[p++]=src[5];
    r[p++]=-1;
    r[p++]=src[6];
    r[p++]=src[7];
    r[p++]=src[8];
    r[p++]=src[11];
    r[p++]=1;
    r[p++]=1;
    r[p++]=0;
    r[p++]=0;
    r[p++]=0;
    r[p++]=0;
    r[p++]=0;
    r[p++]=0;
    r[p++]=-1;
    r[p++]=0;
    r[p++]=1;
    r[p++]=100;
    r[p]=-1;
    r[p]=0;
    r[p]=0;
    for(int i=0;i<r.length;i++){}
    return r;
  }
  /** Returns a command record of type 104 for the given source records. */
  static short[] makeCommandRecord104(int destA, int destB, int count, int width, int height, short[] src, short[] src2)
  {
    int hdr=StageManager.headerSize();
    int recSize=StageManager.recordSize(104);
    // The record must hold at least 15 entries, src at least 15 and src2 at least 17.
    short[] r=new short[hdr+recSize];
    int p=0;
    r[p++]=104;               // type
    r[p++]=(short)destA;
    r[p++]=(short)width;
    r[p++]=(short)height;
    r[p++]=(short)recSize;
    r[p++]=src[6];
    r[p++]=src[9];
    r[p++]=src2[15];
    r[p++]=src2[16];
    r[p++]=src[13];
    r[p++]=src[14];
    r[p++]=0;
    r[p++]=0;
    r[p++]=0;
    r[p++]=0;
    for(int i=0;i<r.length;i++){}
    return r;
  }

  /** Draws every non-null record in cellData at the camera offset. */
  static void drawAllSprites(int[] bounds, int idx, int layer, int camX, int camY)
  {
    for(int i=0;i<cellData.length;i++)
    {
      // Null slots are skipped; records use the drawAnimatedSpriteAlt layout.
      if(cellData[i]!=null)
      {
        drawAnimatedSpriteAlt(idx,cellData[i],camX,camY);
      }
    }
  }

  /** Draws an animated sprite record, moved and scaled by its elapsed time. */
  static void drawAnimatedSpriteAlt(int idx, short[] rec, int camX, int camY)
  {
    int vis=rec[25];
    boolean ok=false;
    // Visibility 0 shows in every state, 1 only in state 0, 2 only in states 2 and 3; other states
    // show all, and the flag at 12 must still be 1.
    if(gameState==0){ok=(vis==1||vis==0);}
    else if(gameState==2||gameState==3){ok=(vis==2||vis==0);}
    else{ok=true;}
    ok=ok&&(rec[12]==1);
    // Outside state 1, a zero lifetime hides the record.
    if((gameState!=1&&rec[21]==0)||!ok){return;}

    // Record layout: 5 sprite, 19/20 animation and frame, 10/11 transform and its flag,
    // 16 start time, 17/18 x/y travel, 21 lifetime, 22 scale percent,
    // 24 elapsed time, 26 forced draw
    int sSel   = rec[5];
    int frameA = rec[20];
    int frameB = rec[19];
    int drawOp = rec[11];
    int drawOp2= rec[10];
    int distCut= rec[16];
    int distMax= rec[18];
    int distMagic=rec[17];

    Sprite spr = buttonSprites[sSel];
    if(spr==null){return;}
    int cur = rec[24];
    boolean force=(rec[26]==1);
    // Records are skipped before their start time unless forced.
    if(cur<distCut && !force){return;}

    int rearScale=0;
    if(gameState==0||gameState==2||gameState==3)
    {
      int maxVal=rec[21];
      // A negative lifetime counts as 250.
      if(maxVal<0){maxVal=250;}
      if(gameState==0)
      {
        // State 0 measures from the start time, while states 2 and 3 clamp at the lifetime so the
        // sprite holds its final place and scale.
        cur-=distCut;
        if(cur<0){cur=0;}
      }
      else
      {
        if(cur>maxVal){cur=maxVal;}
      }
      int dRaw=maxVal-0-cur;
      int xd=-(distMagic*0)/100;
      int yd=-(distMax*0)/100;
      int zd=dRaw*25/1000;
      if(zd<0)
      {
        int count=0;
        if(count>0)
        {
          int sum=0;
          int count2=0;
          for(int i=1;i<=count;i++){sum+=i;if(i>=-zd){count2+=i;}}
          camX+=xd*count2/sum;
          camY+=yd*count2/sum;
        }
      }
      else
      {
        int count=(maxVal-0)*25/1000;
        if(count>0)
        {
          int sum=0;
          int count2=0;
          for(int i=1;i<=count;i++){sum+=i;if(i>=zd){count2+=i;}}
          // Eases toward rec[2]/rec[3]: with lifetime 250, count is 6 and sum is 21; at elapsed 0,
          // zd is 6 and the offset is 15/21 of the travel, and at elapsed 250 it is 0.
          camX+=xd+distMagic*(sum-count2)/sum;
          camY+=yd+distMax*(sum-count2)/sum;
        }
      }
      int dm=rec[22]-100;
      // Scale shrinks linearly to 100% over the lifetime: scale percent 150 and lifetime 250 at
      // elapsed 125 give rearScale 25, drawn at 125%.
      int ratio=MathUtil.toFixed(dm)-MathUtil.toFixed(cur)*dm/maxVal;
      rearScale=MathUtil.fromFixed(ratio);
    }

    // Sprites are shared between records, so the transform is restored after drawing.
    int xform=spr.getTransform();
    if(drawOp==1){spr.setTransform(drawOp2);}
    if(rearScale==0){spr.paintAnimFrame(MathUtil.graphics,frameB,frameA,rec[2]+camX,rec[3]+camY,0);}
    else{spr.paintAnimFrameScaled(MathUtil.graphics,frameB,frameA,rec[2]+camX,rec[3]+camY,0,100+rearScale);}
    spr.setTransform(xform);
  }

  /** Draws an animated sprite record, moved and scaled by its elapsed time. */
  static void drawAnimatedSprite(int idx, short[] rec, int camX, int camY)
  {
    int vis=rec[23];
    boolean ok=false;
    if(gameState==0){ok=(vis==1||vis==0);}
    else if(gameState==2||gameState==3){ok=(vis==2||vis==0);}
    else{ok=true;}
    ok=ok&&(rec[10]==1);
    if((gameState!=1&&rec[18]==0)||!ok){return;}

    // Record layout: 5 sprite, 6 frame, 7 animation (negative: single frame),
    // 8/9 transform and its flag, 14 start time, 15/16 x/y travel, 20 scale percent,
    // 21 lifetime, 22 elapsed time, 24 forced draw
    int sSel   = rec[5];
    int frameA = rec[6];
    int frameB = rec[7];
    int drawOp = rec[9];
    int drawOp2= rec[8];
    int distCut= rec[14];
    int distMagic=rec[15];
    int distMax= rec[16];

    Sprite spr = buttonSprites[sSel];
    if(spr==null){return;}
    int cur = rec[22];
    boolean force=(rec[24]==1);
    if(cur<distCut && !force){return;}

    int rearScale=0;
    if(gameState==0||gameState==2||gameState==3)
    {
      int maxVal=rec[21];
      if(maxVal<0){maxVal=250;}
      if(gameState==0)
      {
        cur-=distCut;
        if(cur<0){cur=0;}
      }
      else
      {
        if(cur>maxVal){cur=maxVal;}
      }
      int dRaw=maxVal-0-cur;
      int xd=-(distMagic*0)/100;
      int yd=-(distMax*0)/100;
      int zd=dRaw*25/1000;
      if(zd<0)
      {
        int count=0;
        if(count>0)
        {
          int sum=0;
          int count2=0;
          for(int i=1;i<=count;i++){sum+=i;if(i>=-zd){count2+=i;}}
          camX+=xd*count2/sum;
          camY+=yd*count2/sum;
        }
      }
      else
      {
        int count=(maxVal-0)*25/1000;
        if(count>0)
        {
          int sum=0;
          int count2=0;
          for(int i=1;i<=count;i++){sum+=i;if(i>=zd){count2+=i;}}
          camX+=xd+distMagic*(sum-count2)/sum;
          camY+=yd+distMax*(sum-count2)/sum;
        }
      }
      int dm=rec[20]-100;
      int ratio=MathUtil.toFixed(dm)-MathUtil.toFixed(cur)*dm/maxVal;
      rearScale=MathUtil.fromFixed(ratio);
    }

    int xform=spr.getTransform();
    if(drawOp==1){spr.setTransform(drawOp2);}
    // A negative animation draws frameA as a single frame.
    if(frameB<0)
    {
      if(rearScale==0){spr.paintFrame(MathUtil.graphics,frameA,rec[2]+camX,rec[3]+camY,0);}
      else{spr.paintFrameScaled(MathUtil.graphics,frameA,rec[2]+camX,rec[3]+camY,0,100+rearScale);}
    }
    else if(rearScale==0){spr.paintAnimFrame(MathUtil.graphics,frameB,frameA,rec[2]+camX,rec[3]+camY,0);}
    else{spr.paintAnimFrameScaled(MathUtil.graphics,frameB,frameA,rec[2]+camX,rec[3]+camY,0,100+rearScale);}
    spr.setTransform(xform);
  }

  /** Enters the stage when the command at buf/n is of type 106, then resets the phase. */
  static void renderFrame(int vtbl, int buf, int n, int drawOp, int camX, int camY)
  {
    if(commandTable[buf][n][0]==106){StageManager.enterStage(vtbl,buf,n,drawOp,camX,camY);}
    // The phase is reset whether or not the stage was entered.
    StageManager.resetPhase();
  }

  /** Draws the region of the page record at the given offset. */
  static void drawSprite(int buf, int n, int drawOp, int drawOp2)
  {
    short[] rec=pages[buf][n];
    MathUtil.drawRegion(rec[2]+drawOp,rec[3]+drawOp2,rec[5],rec[6]);
  }

  static final void logString(String msg){logMessage(msg,(StringBuffer)null);}
  /**
  * Draws a message given as a String or, if that is null, as a buffer,
  * then the flashing value and, if enabled, the points.
  */
  static void logMessage(String stringMsg,StringBuffer elementMsg)
  {
    // The String wins over the buffer when both are given.
    if(stringMsg!=null){drawStringElement(stringMsg,3,0,0,0);}
    else if(elementMsg!=null){drawTextElementAt(elementMsg,3,0,0,0);}
    // Bit 128 of the clock flips every 128 ms, so the value blinks on and off at that rate while
    // flashLevel is positive.
    if(flashLevel>0&&(System.currentTimeMillis()&128L)!=0L){StageManager.setValue(3,1,8,flashColor);}
    else{StageManager.restoreScriptValue(3,1,8);}
    if(logEnabled){drawStringElement(RaceScreen.formatLong(availPoints),3,1,0,0);}
  }
  /** Creates a Sprite with default flags. */
  public static Sprite createLayer(int prefix,int objIdx,boolean enabled,boolean hexMode)
  {
    return createLayerWithFlags(prefix,objIdx,0,0,enabled,hexMode,false,true,0);
  }
  /**
  * Creates a Sprite for the given resource and applies the per-track settings
  * from the table selected by assetPath.
  */
  public static Sprite createLayerWithFlags(int idx,long prefix,int flagA,int flagB,boolean reset,boolean enabled,boolean freeze,boolean visible,int propId)
  {
    Sprite spr=null;
    spr=new Sprite();
    spr.load(MathUtil.getResource(idx),0);
    int[][] tbl=defaultTable;
    if(assetPath=="/7"){tbl=table7;}
    if(assetPath=="/12"){tbl=carTableA;}
    if(assetPath=="/9"){tbl=carTableB;}
    if(assetPath=="/13"){tbl=emptyRows;}
    if(assetPath=="/6"){tbl=emptyTable;}
    int matchIdx=RaceLogic.findTrackIndex(idx);
    boolean allParts=false;
    int defIdx=0;
    // Without a track match, reset is kept only for a nonzero propId and freeze is cleared.
    if(matchIdx==-1){if(propId==0){reset=false;}defIdx=0;freeze=false;}
    else{if(propId==0){reset=true;}if(tbl[matchIdx][1]==0){defIdx=0;}else{defIdx=1;}if(tbl[matchIdx][2]==-1){allParts=true;}else{allParts=false;prefix=tbl[matchIdx][2];}}
    if(freeze){spr.setFrozen(true);}
    if(!allParts)
    {
      // prefix is a bit mask of the parts to set up; -1 selects every part
      for(int ii=spr.getPartCount(0);--ii>=0;){if(prefix!=-1L&&(prefix&1<<ii)==0L){continue;}if(flagA!=0){if(flagA==1){spr.setPartParam(ii,flagB);}else if(flagA==2){spr.clearPart(ii);}}if(reset){
            if(propId==0){spr.configurePart(ii,tbl[matchIdx][3],tbl[matchIdx][4],-1);}
            else if(propId==1){spr.setAnimating(true);spr.startAnimation(0,-1);}
            else if(propId==2){spr.setAnimating(true);spr.startTransition(0,-1);}
          }}
    }
    else
    {
      // This path walks frame indices, not parts, and ignores the mask.
      int count=spr.getFrameCount();
      for(int i=0;i<count;i++)
      {
        if(reset){
          if(propId==0){spr.configurePart(i,tbl[matchIdx][3],tbl[matchIdx][4],-1);}
          else if(propId==1){spr.setAnimating(true);spr.startAnimation(0,-1);}
          else if(propId==2){spr.setAnimating(true);spr.startTransition(0,-1);}
        }
      }
    }
    // A started sprite is not made visible here; otherwise visibility is set only when requested.
    if(reset&&defIdx!=0)
    {
      spr.start();
    }
    else if(defIdx==0&&visible)
    {
      spr.setVisible(true);
    }
    return spr;
  }
  // Releases a Sprite created via createLayer and nulls the reference
  static void releaseLayer(Sprite container)
  {
    if(container!=null)
    {
      container.release();
      container=null;
    }
  }
}
