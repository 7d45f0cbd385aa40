package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Используется для создания и обновления игровых эффектов
// Управляет отображением, состоянием и анимацией эффектов, а также их взаимодействием с игроком и другими спрайтами
final public class Effect extends Sprite {
    private short timer;
    private boolean followPlayer;  // флаг, указывающий, следует ли эффект за игроком
    private boolean followPlayerAbove;  // флаг, указывающий, должен ли эффект следовать за игроком сверху
    // идентификатор метки, которую создаёт эффект
    private byte dropType;
    private static Sprite target; // цель, к которой привязан эффект
    private int offsetY;

    Effect() {
        this.followPlayer = false;
        this.followPlayerAbove = false;
        this.alive = false;
    }

    // Создание эффекта на заданных координатах с таймером и номером действия
    static void spawn(int posX, int posY, int timerValue, int unused2, int actionIdToSet) {
        Effect e;
        // The pool returns null when no free effect is left, and the spawn is then dropped without
        // notice.
        if ((e = (Effect) GameCanvas.findFree(canvas.effects)) == null) {
            return;
        }
        e.posX = posX;
        e.posY = posY;
        e.type = 12;
        // The timer is kept as a short, so larger values wrap. A value of -1 makes the effect
        // never expire in draw.
        e.timer = (short) timerValue;
        e.action = (byte) actionIdToSet;
        // offsetY is set only here. Effects taken from the pool by the other spawn methods keep
        // whatever offsetY they last had.
        e.offsetY = 21;
        e.followPlayer = false;
        e.followPlayerAbove = false;
        e.alive = true;
        e.frameStep = 0;
    }

    // Создание эффекта, привязанного к указанной цели
    static void spawnTargeted(int posX, int posY, int unused1, int unused2, int unused3, Sprite target) {
        final Effect e;
        if ((e = (Effect) GameCanvas.findFree(canvas.effects)) == null) {
            return;
        }
        e.posX = posX;
        e.posY = posY;
        e.type = 12;
        e.timer = 1;
        e.action = 5;
        e.followPlayer = false;
        e.followPlayerAbove = false;
        e.alive = true;
        // target is static, so each call re-binds it for every effect at once, and only the last
        // caller's target counts.
        Effect.target = target;
        e.frameStep = 0;
    }

    // Создание кратковременного эффекта на заданных координатах
    static void spawnSpark(int posX, int posY, int unused1, int unused2, int unused3, int unused4) {
        final Effect e;
        if ((e = (Effect) GameCanvas.findFree(canvas.effects)) == null) {
            return;
        }
        e.posX = posX;
        e.posY = posY;
        e.type = 13;
        e.timer = 1;
        e.action = 3;
        e.followPlayer = false;
        e.alive = true;
        e.frameStep = 0;
    }

    // Создание эффекта, который может следовать за игроком, с указанием анимации, действия и продолжительности
    static void spawnFollowing(int posX, int posY, int animId, int actionId, int timer, boolean follow, boolean above) {
        Effect e;
        if ((e = (Effect) GameCanvas.findFree(canvas.effects)) == null) {
            return;
        }
        e.posX = posX;
        e.posY = posY;
        e.type = animId;
        e.action = (byte) actionId;
        e.timer = (short) timer;
        e.alive = true;
        e.followPlayer = follow;
        e.followPlayerAbove = above;
    }

    // Получение границ спрайта эффекта
    final int[] getBounds() {
        return super.getBounds();
    }

    // Обновление состояния эффекта и его взаимодействия с другими объектами
    final void update() {
        Sprite projectile;
        // Снаряд, задетый эффектом, гасится, а на его месте создаётся новый эффект
        if (this.type == 12 && this.action == 4
                && (projectile = (Projectile) GameCanvas.findSprite(super.getBounds(), canvas.enemyShots)) != null) {
            spawnFollowing(projectile.posX, projectile.posY, 13, 4, 1, false, false);
            projectile.alive = false;
        }
        // На второй фазе босса в заданный момент анимации создаётся случайная метка
        if (this.type == 12 && this.action == 5 && target instanceof Boss && ((Boss) target).phase == 2
                && this.frameIndex == 22 && this.frameStep == 4) {
            this.dropType = GameLoader.dropRolls[GameLoader.randomInt(14)];
            // An entry of -1 in dropRolls means no mark is spawned for that roll.
            if (this.dropType != -1) {
                canvas.dropBullet(this.posX, this.posY + 1, this.dropType);
            }
        }
        // Вертикальное смещение эффекта в зависимости от слоя игрока
        if (this.alive && this.type == 12 && this.action == 6) {
            // This runs on every update, so the effect keeps drifting by offsetY each frame. It
            // moves up while the player runs script 26 and down otherwise.
            if (canvas.player.scriptId == 26) {
                this.posY -= offsetY;
            } else {
                this.posY += offsetY;
            }
        }
    }

    // Отрисовывает эффект на экран. Неактивный эффект не рисуется
    final void draw(Graphics graphics) {
        if (!alive) {
            return;
        }

        // Обновление шага
        selectFrame();

        // Отрисовка эффекта с использованием анимаций
        final short[] spriteParts = GameLoader.spriteFrames[type][frameIndex];
        // Each part takes four shorts: picture id (its sign carries flip), 1-based frame-list
        // index (its sign carries flip), x offset and y offset.
        for (int i = 0; i < spriteParts.length / 4; i++) {
            final int index = i << 2; // Индекс для текущего набора данных для спрайта

            // Получение данных о кадрах анимации для эффекта
            final short[] picRect = GameLoader.spriteClips[type][Math.abs(spriteParts[index + 1]) - 1];
            // Флаги отражения спрайта при отображении
            final byte flip = Sprite.quadrant(spriteParts[index], spriteParts[index + 1]);

            // Определение координат отображения эффекта на экране
            int drawX = 0, drawY = 0;
            final int picId = Math.abs(spriteParts[index]);

            // Выбор соответствующего изображения для спрайта
            Image image;
            switch (picId) {
                // Picture 50 is always treated as missing. That part is passed on with a null
                // image at 0,0.
                case 50:
                    image = null;
                    break;
                default:
                    image = canvas.spriteImages[picId];
                    break;
            }

            final Image picToDraw;
            if (image != null) {
                picToDraw = image;  // Если изображение существует, рисуем его
            } else {
                picToDraw = null;  // В противном случае пропускаем
                // Отладочное сообщение, если изображение не существует
                System.out.println("PIC NOT EXIST picId = " + picId + " SP = " + (canvas.levelId + 1));
            }

            if (picToDraw != null) {
                // Эффект следует за игроком или располагается над ним
                if (followPlayer) {
                    this.posX = canvas.player.posX;
                    this.posY = canvas.player.posY;
                } else if (followPlayerAbove) {
                    this.posX = canvas.player.posX;
                    this.posY = canvas.player.posY - 20;
                }
                // Рассчитываем координаты для отрисовки эффекта с учетом смещения камеры
                drawX = posX + spriteParts[index + 2] - canvas.camX;
                drawY = posY + spriteParts[index + 3] - canvas.camY;
            }

            // Отрисовка спрайта с учетом координат, флипа и изображения
            GameLoader.drawSpriteAt(graphics, picRect, drawX, drawY, flip, picToDraw);
        }

        // Обновление анимации (увеличение счетчика кадра)
        frameStep++;

        // Если эффект имеет таймер, по окончании анимации уменьшаем его и проверяем на окончание
        if (this.timer != -1 && this.timer >= 0 && frameStep > GameLoader.spriteSequences[type][action].length - 1) {
            // Эффект, следующий за игроком, убывает быстрее
            if (followPlayer) {
                // A following effect loses 4 per frame. For example, timer 10 goes 6, 2, -2 and
                // ends on the third frame.
                this.timer -= 4;
            } else {
                this.timer--;
            }
            // Если таймер истек, деактивируем эффект
            if (this.timer <= 0) {
                // Если эффект связан с игроком, сбрасываем флаг блокировки управления
                if (followPlayer) {
                    canvas.player.invulnerable = false;
                }
                this.followPlayerAbove = false;
                this.alive = false;

                // Для некоторых действий после завершения создаётся новый эффект
                switch (this.action) {
                    // Actions chain: the end of 6 spawns action 7 at the player with timer 1. The
                    // end of 8 spawns action 6 twenty pixels above the player with timer 4.
                    case 6:
                        spawn(canvas.player.posX, canvas.player.posY, 1, 12, 7);
                        break;
                    case 8:
                        spawn(canvas.player.posX, canvas.player.posY - 20, 4, 12, 6);
                        break;
                }

            }
        }
        // Пока управление игроком заблокировано, показывается шкала таймера
        if (canvas.player.invulnerable) {
            graphics.setClip(0, 0, 240, 320);
            GameCanvas.drawTile(graphics, 4, 5, canvas.invincibleImage.getWidth(), 9, 0, canvas.invincibleImage);
            graphics.setClip(0, 0, 240, 320);
            GameLoader.drawImageAligned(graphics, 3, 9, this.timer, 3, 7, 8, 0, canvas.invincibleImage);
        }
    }
}
