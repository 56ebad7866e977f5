package udk.android.reader.view.pdf;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import udk.android.util.DrawUtil;

/**
 * <pre>
 * PDF 렌더링 화면의 애니메이션 관련 기능 제공
 * - 포커스를 주기위한 시점 이동
 * - 드래그와 관련한 일정시간 관성 이동
 * </pre>
 */
public class AnimationService {

    private RenderedSurface surface;
    private RenderedPDF renderedPDF;

    private boolean alignAnimating;
    private boolean moveAnimating;
    public float toX, toY;
    public float vx, vy;
    public float va;

    private List<AnimationListener> listeners;

    AnimationService(RenderedSurface surface, RenderedPDF renderedPDF) {
        this.surface = surface;
        this.renderedPDF = renderedPDF;

        this.listeners = new CopyOnWriteArrayList<AnimationListener>();
    }

    /**
     * 애니메이션 이동 대상 좌표 계산
     */
    private void computeAlignTarget() {

        // The seamless exceptions below apply only while the page still overlaps the surface.
        boolean alreadyOnSurface = RectF.intersects(surface.getBounds(), renderedPDF.getBounds());

        float newX = renderedPDF.getX();
        float newY = renderedPDF.getY();

        // 연속 스크롤 타입 3: 수평, 2: 수직
        boolean seamlessX = !(alreadyOnSurface && renderedPDF.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_SEAMLESS() && renderedPDF.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_TYPE() == 3);
        boolean seamlessY = !(alreadyOnSurface && renderedPDF.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_SEAMLESS() && renderedPDF.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_TYPE() == 2);
        boolean blockPageOverScroll = alreadyOnSurface && !renderedPDF.isEbookMode() && renderedPDF.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_SEAMLESS() && renderedPDF.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_TYPE() == 2;

        // 1. 수평 이동 분석
        if (seamlessX) {

            // SurfacePage x 좌표가 삐져나가는 경우, 잘리지 않도록
            // 가장자리로 보정
            if (renderedPDF.width() <= surface.width) {
                // A page narrower than the surface is centered. With surface 1080 and page 800,
                // newX is 140.
                newX = surface.width / 2 - renderedPDF.width() / 2;
            } else {

                // A wider page is pulled back so that no gap shows at the left or right edge.
                if (renderedPDF.getX() > 0) {
                    newX = 0;

                } else if (renderedPDF.getX() + renderedPDF.width() < surface.width) {
                    newX = surface.width - renderedPDF.width();
                } else
                    newX = renderedPDF.getX();
            }
        }

        // 2. 수직 이동 분석
        if (seamlessY) {

            // SurfacePage y 좌표가 삐져나가는 경우, 잘리지 않도록
            // 가장자리로 보정
            if (renderedPDF.height() <= surface.height) {
                newY = surface.height / 2 - renderedPDF.height() / 2;

            } else {
                if (renderedPDF.getY() > 0) {
                    newY = 0;

                } else if (renderedPDF.getY() + renderedPDF.height() < surface.height) {
                    newY = surface.height - renderedPDF.height();

                } else
                    newY = renderedPDF.getY();
            }

        } else if (blockPageOverScroll) {
            if (renderedPDF.isFirstPage()) {
                if (renderedPDF.getY() > 0)
                    newY = 0;
            } else if (renderedPDF.isLastPage()) {

                if (renderedPDF.getY() + renderedPDF.height() < surface.height)
                    newY = surface.height - renderedPDF.height();
                else
                    newY = renderedPDF.getY();
            }
        }

        toX = newX;
        toY = newY;
    }

    /**
     * 도달해야 하는 이동 좌표와 현재 좌표 간의 x 거리 계산
     *
     * @return 도달해야 하는 이동 좌표와 현재 좌표 간의 x 거리
     */
    private float deltaX() {
        return toX - renderedPDF.getX();
    }

    /**
     * 도달해야 하는 이동 좌표와 현재 좌표 간의 y 거리 계산
     *
     * @return 도달해야 하는 이동 좌표와 현재 좌표 간의 y 거리
     */
    private float deltaY() {
        return toY - renderedPDF.getY();
    }

    /**
     * 애니메이션 발생 이벤트 인터셉트 listener 등록
     *
     * @param listener AnimationListener instance
     */
    public void addListener(AnimationListener listener) {
        // A listener that is already registered is not added again.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * 애니메이션 단일 프레임 실행 로직
     * - 현재 좌표와 목적 좌표를 비교하여 미소 보정
     * - 실행 전, startAlignMove() 또는 startMove() 등으로 애니메이션이 시작되어 있어야 함
     */
    public void animateFrame() {

        if (alignAnimating) {

            // Each align frame moves a fixed fraction (va) of the remaining gap. With va 0.3 and a
            // 100 px gap, the page moves 30 px and 70 px remain.
            vx = deltaX() * va;
            vy = deltaY() * va;

            renderedPDF.setX(renderedPDF.getX() + vx);
            renderedPDF.setY(renderedPDF.getY() + vy);

            // The distance is measured after the step. Once it is under 30 px the page snaps to
            // the target, so the shrinking steps do not go on forever.
            if ((float) Math.sqrt(deltaX() * deltaX() + deltaY() * deltaY()) < 30) {
                renderedPDF.setX(toX);
                renderedPDF.setY(toY);

                alignAnimating = false;

                // 애니메이션 완료 사실 이벤트로 전달
                new Thread() {
                    public void run() {
                        AnimationEvent event = new AnimationEvent();
                        event.type = AnimationEvent.Type.Am1;
                        fireAnimationEnded(event);
                    }
                }.start();
            }

        } else if (moveAnimating) {
            // Inertia decays by va (0.9) before each step. A fling of 1000 gives vx 30 in
            // startMove, so the steps are 27, 24.3 and so on, until both speeds are under 10.
            vx *= va;
            vy *= va;

            float nextX = renderedPDF.getX() + vx;
            float nextY = renderedPDF.getY() + vy;

            // With vertical seamless scrolling and page overscroll blocking, the first page's top
            // is held at or above 0 while moving down. The last page's bottom is held at or below
            // the surface bottom while moving up.
            if (renderedPDF.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_SEAMLESS() && renderedPDF.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_TYPE() == 2 && renderedPDF.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_SEAMLESS_BLOCK_PAGE_OVERSCROL_WITH_CASE_VERTICAL() && !renderedPDF.isEbookMode()) {
                if (nextY > 0 && renderedPDF.isFirstPage() && vy > 0) {
                    if (renderedPDF.getY() < 0)
                        nextY = 0;
                    else
                        nextY = renderedPDF.getY();
                } else if (nextY + renderedPDF.height() < surface.height && renderedPDF.isLastPage() && vy < 0) {
                    if (renderedPDF.getY() + renderedPDF.height() > surface.height)
                        nextY = surface.height - renderedPDF.height();
                    else
                        nextY = renderedPDF.getY();
                }
            }

            renderedPDF.setX(nextX);
            renderedPDF.setY(nextY);

            // The horizontal flag is set for scroll type 3 and the vertical flag for type 2.
            renderedPDF.adjustMoveForBounds(renderedPDF.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_TYPE() == 3,
                    renderedPDF.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_TYPE() == 2);

            if (Math.abs(vx) < 10 && Math.abs(vy) < 10) {
                moveAnimating = false;

                // 애니메이션 완료 사실 이벤트로 전달
                new Thread() {
                    public void run() {
                        AnimationEvent event = new AnimationEvent();
                        event.type = AnimationEvent.Type.Am2;
                        fireAnimationEnded(event);
                    }
                }.start();
            }
        }
    }

    /**
     * 애니메이션 강제 종료 실행 로직
     */
    public void cancelAllAnimation() {
        alignAnimating = false;
        moveAnimating = false;
    }

    /**
     * 애니메이션 완료 사실 이벤트 연동
     *
     * @param event 애니메이션 이벤트
     */
    public void fireAnimationEnded(AnimationEvent event) {
        for (AnimationListener listener : listeners)
            listener.onAnimationEnded(event);
    }

    /**
     * 애니메이션 진행 여부
     *
     * @return 정렬 이동 또는 관성 이동이 진행 중이면 true
     */
    public boolean isActivated() {
        return alignAnimating || moveAnimating;
    }

    /**
     * 애니메이션 발생 이벤트 인터셉트 listener 제거
     *
     * @param listener AnimationListener instance
     */
    public void removeListener(AnimationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Surface에 꽉찬 화면에서 시점이 이동하여
     * 일부 삐져나간 SurfacePage에 대해 원상태로 복위하는 애니메이션 시작
     */
    public void startAlignMove() {

        // A repeated call while aligning is ignored, so the target is not recomputed mid-flight.
        if (alignAnimating) {
            return;
        }

        // This stops any inertia move before the align target is taken.
        cancelAllAnimation();

        // 목적 좌표 계산
        computeAlignTarget();

        va = 0.3f;

        alignAnimating = true;
    }

    /**
     * The page is placed at once. No frames run and no end event is fired.
     */
    public void startAlignMoveImadiately() {

        cancelAllAnimation();

        // 목적 좌표 계산
        computeAlignTarget();

        renderedPDF.setX(toX);
        renderedPDF.setY(toY);

        renderedPDF.requestRendering();
    }

    /**
     * 일정 시간 동안 관성이 적용된 상태로 이동하는 애니메이션 시작
     */
    public void startMove(float vecX, float vecY) {

        cancelAllAnimation();

        // The input vector is scaled to 3% to get the per-frame speed.
        vx = vecX * 0.03f;
        vy = vecY * 0.03f;

        va = 0.9f;
        moveAnimating = true;
    }

    /**
     * 화면의 지정된 위치에 SurfacePage 영역을 정렬하는 애니메이션 시작
     *
     * @param renderBounds SurfacePage 영역
     * @param targetBounds 정렬 위치 Surface 영역
     */
    public void startMoveFocus(RectF renderBounds, RectF targetBounds, boolean inplace) {
        startMoveFocus(renderBounds, targetBounds, inplace, false);
    }

    /**
     * This does not cancel a running move. The shift is added to the current page position.
     */
    public void startMoveFocus(RectF renderBounds, RectF targetBounds, boolean inplace, boolean force) {

        PointF anchorPoint = DrawUtil.align(targetBounds,
                new RectF(renderedPDF.pdfX2rsX(renderBounds.left),
                        renderedPDF.pdfY2rsY(renderBounds.top),
                        renderedPDF.pdfX2rsX(renderBounds.right),
                        renderedPDF.pdfY2rsY(renderBounds.bottom)));

        // SurfacePage focus 대상이 되는 좌표에 renderBounds의 상하좌우 비율에 해당하는 좌표를
        // targetBounds의 같은 상하좌우 비율에 맞추어 일치
        toX = renderedPDF.getX() + (targetBounds.left - anchorPoint.x);
        toY = renderedPDF.getY() + (targetBounds.top - anchorPoint.y);

        // 이미 목적 좌표에 있으면 애니메이션을 시작하지 않음
        if (force) {
            if (renderedPDF.getX() == toX && renderedPDF.getY() == toY)
                return;
        }

        // The target is clamped to the surface edges, with no centering. A narrow page with toX
        // above 0 is pushed to 0.
        if (inplace) {
            // SurfacePage x 좌표가 삐져나가는 경우, 잘리지 않도록
            // 가장자리로 보정
            if (toX > 0)
                toX = 0;

            else if (toX + renderedPDF.width() < surface.width)
                toX = surface.width - renderedPDF.width();

            // SurfacePage y 좌표가 삐져나가는 경우, 잘리지 않도록
            // 가장자리로 보정
            if (toY > 0)
                toY = 0;

            else if (toY + renderedPDF.height() < surface.height)
                toY = surface.height - renderedPDF.height();
        }

        // 0.2 is slower than the 0.3 used for plain alignment.
        va = 0.2f;

        alignAnimating = true;
    }

    /**
     * 화면의 지정된 위치에 SurfacePage 영역을 즉시 정렬
     *
     * @param renderBounds SurfacePage 영역
     * @param targetBounds 정렬 위치 Surface 영역
     */
    public void startMoveFocusImadiately(RectF renderBounds, RectF targetBounds) {

        // SurfacePage focus 대상이 되는 좌표에 renderBounds의 상하좌우 비율에 해당하는 좌표를
        // targetBounds의 같은 상하좌우 비율에 맞추어 일치

        PointF anchorPoint = DrawUtil.align(targetBounds,
                new RectF(renderedPDF.pdfX2rsX(renderBounds.left),
                        renderedPDF.pdfY2rsY(renderBounds.top),
                        renderedPDF.pdfX2rsX(renderBounds.right),
                        renderedPDF.pdfY2rsY(renderBounds.bottom)));

        // The offset is added to the current position here, not to toX/toY.
        renderedPDF.setX(renderedPDF.getX() + (targetBounds.left - anchorPoint.x));
        renderedPDF.setY(renderedPDF.getY() + (targetBounds.top - anchorPoint.y));

        renderedPDF.requestRendering();
    }

    /**
     * 설정 좌표로 SurfacePage 영역이 이동하도록 애니메이션 시작
     */
    public void startMoveTo(float toX, float toY) {
        cancelAllAnimation();

        this.toX = toX;
        this.toY = toY;

        va = 0.3f;

        alignAnimating = true;
    }
}
